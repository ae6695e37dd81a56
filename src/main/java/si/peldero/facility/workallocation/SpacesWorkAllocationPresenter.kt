/*
 * Builds the screen that splits the spaces of one cleanup type between workers. autoAssign asks
 * the API to auto-assign cleanups for the selected facility and the given workers. On success it
 * loads sector, space and user maps one after another and passes them to mapSectorsSpacesAndUsers,
 * which groups spaces by sector (unassigned) or by worker (assigned) and sends both groups to the
 * view on the main thread. autoAssign writes showedWorkerIds and the mapping step reads it, so the
 * ids from the latest auto-assign decide which workers stay listed. onConfirmPressed turns the
 * view's edited allocation into one confirm entry per cleanup and posts it.
 */
package si.peldero.facility.workallocation

import android.content.SharedPreferences
import android.os.Bundle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Sector
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.models.common.AutoAssignCleanupsRequest
import si.peldero.common.models.common.AutoAssignWorkData
import si.peldero.common.models.common.CleanupUser
import si.peldero.common.models.common.WorkAllocationCleanupType
import si.peldero.common.models.common.WorkAllocationConfirmData
import si.peldero.common.models.common.WorkAllocationConfirmDataList
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.withMainContext
import si.peldero.facility.spaces.AbstractSpacesPresenter
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import timber.log.Timber

class SpacesWorkAllocationPresenter(
    facilityApi: FacilityApi,
    firestoreService: FacilityFirestoreService,
    prefs: SharedPreferences
) : AbstractSpacesPresenter<SpacesWorkAllocationContract.View>(facilityApi, firestoreService, prefs, true) {

    /**
     * Despite its name, this holds the user-agent value built from the device id and app version,
     * and both API calls send it as their second argument.
     */
    val deviceId = FacilityApi.getUserAgent(prefs.getDeviceId(), prefs.getAppVersion())

    /**
     * Worker ids passed to the latest autoAssign. It starts empty, so before any autoAssign only
     * workers who already hold spaces are kept by mapSectorsSpacesAndUsers.
     */
    private var showedWorkerIds: List<Long> = emptyList()

    fun autoAssign(cleanupType: SpacesType, workerIds: List<Long>) {
        // Stored before the request so the mapping that runs after success sees the same worker
        // list.
        showedWorkerIds = workerIds
        Timber.i("SpacesWorkAllocationPresenter AutoAssign cleanupType: $cleanupType  workerIds: $workerIds")
        val subscription =
            facilityApi.autoAssignCleanups(
                sharedPreferences.getAccessToken(),
                deviceId,
                AutoAssignCleanupsRequest(sharedPreferences.getSelectedFacilityId(), cleanupType.type, workerIds)
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Timber.i("SpacesWorkAllocationPresenter subscribe result: $it")
                        // The success callback runs on the main thread, so the map loading is
                        // moved onto observableDispatcher. Each nested lookup starts only after
                        // the previous one delivers its map, and it.autoAssign is passed with a
                        // null bundle.
                        observableDispatcher.launchOn {
                            getSectorMap(observableDispatcher) { sectorMap ->
                                getSpaceMap(observableDispatcher) { spaceMap ->
                                    getUserMap(observableDispatcher) { userMap ->
                                        mapSectorsSpacesAndUsers(
                                            cleanupType,
                                            sectorMap,
                                            spaceMap,
                                            userMap,
                                            it.autoAssign,
                                            null)
                                    }
                                }
                            }
                        }

                    },
                    {
                        Timber.i("SpacesWorkAllocationPresenter error : ${it.localizedMessage}")
                        // mvpView is nullable; if no view is attached, the error is only logged.
                        mvpView?.onAutoAssignError(it)
                    })
        subscriptions.add(subscription)
    }

    override suspend fun mapSectorsSpacesAndUsers(
        type: SpacesType,
        sectorsMap: Map<Long, Sector>,
        spacesMap: Map<Long, Space>,
        flexUsers: Map<Long, FlexUser>,
        autoAssignData: List<AutoAssignWorkData>,
        bundle: Bundle?
    ) {
        // Reads the shown worker ids once, so the whole pass works from one list.
        val workerIds = showedWorkerIds.toList()
        val nonAllocatedSpacesMap = mutableMapOf<Sector, MutableList<Space>>()

        // Seeds an empty list for each shown worker that exists in flexUsers, so those workers can
        // appear with no spaces. For example, workerIds [5, 9] with only 5 in flexUsers gives
        // {user 5: []}.
        val allocatedSpacesMap = workerIds.mapNotNull {
            flexUsers[it]
        }.associateWith { mutableListOf<Space>() }.toMutableMap()

        spacesMap.forEach { spaceIt ->
            // auto-assigned worker takes precedence over the one already set on the cleanup
            val user = autoAssignData.find {
                // If space 12 has an auto-assign entry for user 7 but its cleanup is assigned to
                // 3, it goes to 7. With neither an entry nor a cleanup of this type, user is null
                // and the space counts as unassigned.
                it.spaceId == spaceIt.key
            }?.userId ?: spaceIt.value.getCleanup(type)?.assignedToId

            if (user == null) {
                // An unassigned space whose id_sector has no entry in sectorsMap is left out of
                // both groups.
                sectorsMap[spaceIt.value.id_sector]?.apply {
                    val spaces = nonAllocatedSpacesMap.getOrPut(this) { mutableListOf() }
                    // The contains check keeps each space at most once per list.
                    if (!spaces.contains(spaceIt.value)) {
                        spaces.add(spaceIt.value)
                    }
                }
            } else {
                // A user id missing from flexUsers drops the space. getOrPut also adds users who
                // are not among the shown workers.
                flexUsers[user]?.apply {
                    val spaces = allocatedSpacesMap.getOrPut(this) { mutableListOf() }
                    if (!spaces.contains(spaceIt.value)) {
                        spaces.add(spaceIt.value)
                    }
                }
            }
        }

        // Spaces are sorted by order and then by id, and sectors by id. For example, (order 1, id
        // 4), (order 1, id 2), (order 0, id 9) become 9, 2, 4.
        val finalNonAllocatedSpacesMap =
            nonAllocatedSpacesMap.filterValues { it.isNotEmpty() }
                .mapValues { it.value.sortedWith(compareBy({ s -> s.order },{ s -> s.id })) }
                .toSortedMap(compareBy { s -> s.id })

        // shown workers are kept even without spaces, others only when they have some
        val finalAllocatedSpacesMap =
            allocatedSpacesMap.filter { entry -> workerIds.any { it == entry.key.id } || entry.value.isNotEmpty() }
                .mapValues { it.value.sortedWith(compareBy({ s -> s.order },{ s -> s.id })) }
                .toSortedMap(compareBy { worker -> worker.id })

        // This suspend function runs off the main thread, so the view call is switched to the main
        // context.
        withMainContext {
            mvpView?.showWorkAllocationSpaces(
                type,
                finalNonAllocatedSpacesMap,
                finalAllocatedSpacesMap,
                sectorsMap,
                flexUsers)
        }
    }

    /**
     * allocation maps a user id to that user's spaces. Each space's cleanup of cleanupType is
     * confirmed with that single user. Spaces without a cleanup of this type add no entry.
     */
    fun onConfirmPressed(
        cleanupType: SpacesType,
        allocation: Map<Long, List<Space>>,
        unassignedSpaces: List<Space>
    ) {
        Timber.i("SpacesWorkAllocationPresenter onConfirmPressed cleanup type: $cleanupType, allocation: $allocation, unnasignedSpaces: $unassignedSpaces")

        launchOnIO {

            val workAllocationsConfirmData = mutableListOf<WorkAllocationConfirmData>()

            allocation.forEach { allocationIterator ->
                allocationIterator.value.forEach { spaceIt ->
                    spaceIt.getCleanup(cleanupType)?.let { cleanupIt ->
                        workAllocationsConfirmData.add(WorkAllocationConfirmData(
                            cleanupIt.cleanupId,
                            listOf(
                                WorkAllocationCleanupType(
                                    cleanupType.type,
                                    cleanupIt.cleanupTypeId,
                                    listOf(CleanupUser(userId = allocationIterator.key))
                                )
                            )
                        ))
                    }
                }
            }

            // Unassigned spaces still send an entry for their cleanup, but with an empty user
            // list.
            unassignedSpaces.forEach { spaceIt ->
                spaceIt.getCleanup(cleanupType)?.let { cleanupIt ->
                    workAllocationsConfirmData.add(WorkAllocationConfirmData(
                        cleanupIt.cleanupId,
                        listOf(
                            WorkAllocationCleanupType(
                                cleanupType.type,
                                cleanupIt.cleanupTypeId,
                                listOf()
                            )
                        )
                    ))
                }
            }

            // The token and facility id are read here on the IO dispatcher, before switching to
            // the main context.
            val accessToken = sharedPreferences.getAccessToken()
            val body = WorkAllocationConfirmDataList(
                sharedPreferences.getSelectedFacilityId(),
                workAllocationsConfirmData
            )

            // The subscription is created in the main context, while subscribeOn still runs the
            // request itself on the io scheduler.
            withMainContext {
                val subscription =
                        facilityApi.workAllocationConfirm(accessToken, deviceId, body)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        {
                                            // The success path logs the response on IO and then
                                            // returns to the main context to notify the view.
                                            launchOnIO {
                                                Timber.i("SpacesWorkAllocationPresenter onConfirm Subscriber ${it.message()} response $it")
                                                withMainContext {
                                                    mvpView?.onConfirmSuccessful()
                                                }
                                            }
                                        },
                                        {
                                            Timber.i("SpacesWorkAllocationPresenter onConfirm subscriber error $it")
                                            // Errors already arrive on the main thread through
                                            // observeOn, so they go straight to the view.
                                            mvpView?.onConfirmError(it)
                                        })
                subscriptions.add(subscription)
            }
        }
    }
}
