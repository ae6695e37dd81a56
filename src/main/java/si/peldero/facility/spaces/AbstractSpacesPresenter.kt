/*
 * Holds the facility's sectors, spaces, reservations, assignments, users and consumptions in
 * in-memory maps and pushes them to a view. loadSectorsAndSpaces first forwards the Firestore
 * service's change streams into local replay relays. It then takes one snapshot of every list,
 * rebuilds all maps and hands them to SectorsSpacesConsumer. subscribeToChanges later attaches the
 * change consumers to those relays, and because the relays replay, changes emitted in between
 * still reach them. Most readers hop onto observableDispatcher to read a map and deliver the
 * result on a dispatcher the caller chooses, while assignments that appear only later get
 * per-document timers.
 */
package si.peldero.facility.spaces

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler

import com.jakewharton.rxrelay2.ReplayRelay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function6
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

import si.peldero.common.models.Assignment
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Reservation
import si.peldero.common.models.Sector
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.SpacesType
import si.peldero.common.models.common.AutoAssignWorkData
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

import timber.log.Timber

/**
 * isWorkAllocation is used only in the space visibility filter during loadSectorsAndSpaces.
 */
abstract class AbstractSpacesPresenter<V: AbstractSpacesContract.View>(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    sharedPreferences: SharedPreferences,
    private val isWorkAllocation: Boolean = false
) : BasePresenter<V>(facilityApi, sharedPreferences) {

    /**
     * The getters and notifyDeveloperOptionsChanged read the maps on this one thread. detachView
     * closes it before calling the base detach.
     */
    val observableDispatcher: ExecutorCoroutineDispatcher = newSingleThreadDispatcher()
    /**
     * Handler() with no Looper argument binds to the constructing thread's Looper, so the
     * presenter must be created on a thread that has one. The handler is used only for assignment
     * timers.
     */
    private val handler: HandlerDispatcher = Handler().asCoroutineDispatcher("spaces_presenter-show_in_future_timer")
    /**
     * Holds at most one pending timer handle per assignment documentId.
     */
    internal val handlerDisposableList = mutableMapOf<Long, DisposableHandle>()

    /**
     * ReplayRelay replays every past item to each new subscriber and never emits an error, so a
     * subscriber attached late still sees every earlier change batch.
     */
    private val sectorBatchChangesRelay: ReplayRelay<List<ChangedObjectReference<Sector>>> = ReplayRelay.create()
    private val spaceBatchChangesRelay: ReplayRelay<List<ChangedObjectReference<Space>>> = ReplayRelay.create()
    private val reservationChangesRelay: ReplayRelay<ChangedObjectReference<Reservation>> = ReplayRelay.create()
    private val assignmentBatchChangesRelay: ReplayRelay<List<ChangedObjectReference<Assignment>>> = ReplayRelay.create()
    private val consumptionChangesRelay: ReplayRelay<ChangedObjectReference<SpaceConsumption>> = ReplayRelay.create()

    override fun detachView() {
        observableDispatcher.cancel(CancellationException("AbstractSpacesPresenter was detached."))
        observableDispatcher.close()
        super.detachView()
    }

    /**
     * Only forwards items. Each service stream is observed on the main thread and pushed into its
     * local relay, and stream errors go to the view.
     */
    private fun observeChanges() {
        subscriptions.add(
            firestoreService.sectorBatchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe({
                    sectorBatchChangesRelay.accept(it)
                }, {
                    mvpView?.showError(it)
                })
        )

        subscriptions.add(
            firestoreService.spaceBatchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    spaceBatchChangesRelay.accept(it)
                }, {
                    mvpView?.showError(it)
                })
        )

        subscriptions.add(
            firestoreService.reservationChangedBehaviourRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    reservationChangesRelay.accept(it)
                }, {
                    mvpView?.showError(it)
                })
        )

        subscriptions.add(
            firestoreService.assignmentBatchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe({
                    assignmentBatchChangesRelay.accept(it)
                }, {
                    mvpView?.showError(it)
                })
        )

        subscriptions.add(
            firestoreService.spaceConsumptionChangedBehaviorRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    consumptionChangesRelay.accept(it)
                }, {
                    mvpView?.showError(it)
                })
        )
    }

    open fun loadSectorsAndSpaces(cleanupType: SpacesType, userId: Long, languageId: String, filterSpacesMy: Boolean, args: Bundle?) {
        // This must run before the snapshot subscription, so changes emitted while the snapshot
        // loads are already buffered in the relays.
        observeChanges()
        // With take(1) on each of the six sources, zip waits for the first list from every one of
        // them, emits once and completes. If any source never emits, the maps are never filled.
        subscriptions.add(
            Observable.zip(
                    firestoreService.sectorListBehaviourRelay.take(1),
                    firestoreService.spacesListBehaviourRelay.take(1),
                    firestoreService.reservationsObservable.take(1),
                    firestoreService.assignmentsObservable.take(1),
                    firestoreService.usersObservable.take(1),
                    firestoreService.spaceConsumptionsListBehaviourRelay.take(1),
                    Function6<List<Sector>, List<Space>, List<Reservation>, List<Assignment>, List<FlexUser>, List<SpaceConsumption>, Triple<Map<Long, Sector>, Map<Long, Space>, Map<Long, FlexUser>>> { sectors, spaces, reservations, assignments, users, consumptions ->
                        Timber.i("AbstractSpacesPresenter loadSectorsAndSpaces, spaces: $spaces, sectors: $sectors")
                        // The maps are rebuilt inside the zip function, on whichever thread
                        // delivered the last source item and before observeOn, not on
                        // observableDispatcher. When ids are duplicated, the later entry wins.
                        sectorMap.clear()
                        sectorMap.putAll(sectors.map { it.id to it })
                        spaceMap.clear()
                        // A space is kept if it is visible for cleanupType. When filterSpacesMy is
                        // true, it must also be assigned to userId; when false, visibility alone
                        // decides.
                        spaceMap.putAll(
                            spaces
                                .filter { it.isCleanupVisibleToUser(cleanupType, isWorkAllocation) && (if (filterSpacesMy) it.isCleanupAssignedToUser(cleanupType, userId) else true) }
                                .map { space ->
                                    space.copyDataModel().apply {
                                        // Only reservations whose id_space matches are attached,
                                        // so one with id_space 7 goes to space 7 alone.
                                        // Assignments and consumptions are passed as whole lists.
                                        this.setReservations(reservations.filter { it.id_space == this.id })
                                        this.setSpaceAssignments(assignments)
                                        this.setLocaleConsumptions(consumptions)
                                    }.let { it.id to it }
                                }
                        )
                        userMap.clear()
                        userMap.putAll(users.map { it.id to it })
                        reservationMap.clear()
                        // Reservations, consumptions and assignments are keyed by their
                        // documentReferenceId strings, not by numeric ids.
                        reservationMap.putAll(reservations.map { it.documentReferenceId to it })
                        consumptionMap.clear()
                        consumptionMap.putAll(consumptions.map { it.documentReferenceId to it})
                        assignmentMap.clear()
                        assignmentMap.putAll(assignments.map { it.documentReferenceId to it })
                        // The Triple holds the presenter's live mutable maps, not copies, so later
                        // edits to them are visible through it.
                        Triple(sectorMap, spaceMap, userMap)
                    }

            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SectorsSpacesConsumer(this, cleanupType, args, userId, filterSpacesMy), {
                mvpView?.showError(it)
            })
        )
    }

    open suspend fun mapSectorsSpacesAndUsers(type: SpacesType,
                                              sectorMap: Map<Long, Sector>,
                                              spaceMap: Map<Long, Space>,
                                              userMap: Map<Long, FlexUser>,
                                              purchases: List<AutoAssignWorkData> = listOf(),
                                              args: Bundle?) {
        // Groups spaces under their sector by matching id_sector to the sector key. With sectors 1
        // and 2 and spaces in sectors 1, 1 and 3, sector 1 gets two spaces, sector 2 gets an empty
        // list and the sector-3 space is dropped.
        sectorMap.map { entry ->
            entry.value to spaceMap.values.filter { it.id_sector == entry.key }
        }.toMap().let { sectorSpaces ->
            withMainContext {
                // The view receives the grouping on the main thread.
                mvpView?.showSectorsAndSpaces(type, sectorSpaces, sectorMap, userMap, args)
            }
        }
    }

    internal fun subscribeToChanges(spacesType: SpacesType, filterUserId: Long, filterSpacesMy: Boolean) {
        // Each consumer updates the maps on observableDispatcher and hands the view one batch of
        // sector or space changes per event.
        subscriptions.add(sectorBatchChangesRelay.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(SectorChangeConsumer<Sector>(this), {
                mvpView?.showError(it)
            }))
        subscriptions.add(
            spaceBatchChangesRelay.subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            SubscriptionSpaceConsumer(this, filterSpacesMy, spacesType, filterUserId),
                            {
                                mvpView?.showError(it)
                                Timber.i("AbstractSpacesPresenter spaceBatchChangesRelay, error")
                            })
        )
        subscriptions.add(assignmentBatchChangesRelay.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(AssignmentChangesConsumer(this), {
                mvpView?.showError(it)
            }))
        // These two subscriptions have no error callback. The relays never emit onError, so only
        // an exception thrown inside a consumer would reach RxJava's global error handler.
        subscriptions.add(reservationChangesRelay.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(ReservationChangeConsumer<Reservation>(this)))
        subscriptions.add(consumptionChangesRelay.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(SubscriptionConsumptionConsumer(this)))
    }

    // Replaces any pending timer for this assignment and refreshes it once it should become visible.
    internal fun handleFutureAssignmentUpdateUI(assignment: Assignment) {
        // The old timer is disposed first, so rescheduling the same assignment leaves one timer. A
        // null or non-positive countdown schedules nothing, and the disposed handle stays in the
        // map.
        handlerDisposableList[assignment.documentId]?.dispose()
        val delayTime = assignment.showInFutureCountdownMillis()
        if(delayTime != null && delayTime > 0) {
            // With a 5000 ms countdown, FutureAssignmentTask runs on Main about five seconds
            // later.
            val handle = handler.invokeOnTimeout(delayTime, FutureAssignmentTask(this, assignment), Dispatchers.Main)
            handlerDisposableList[assignment.documentId] = handle
        }
    }

    /**
     * Reports every current space as ITEM_UPDATED so the view redraws all of them. An empty
     * spaceMap still sends an empty batch.
     */
    fun notifyDeveloperOptionsChanged() {
        observableDispatcher.launchOn {
            val listChangedObjectReferenceList = arrayListOf<ChangedObjectReference<Space>>()
            spaceMap.forEach {
                listChangedObjectReferenceList.add(
                    ChangedObjectReference(it.value.documentReferenceId, ChangeType.ITEM_UPDATED, it.value, null)
                )
            }
            withMainContext {
                mvpView?.batchSpaceChanges(listChangedObjectReferenceList)
            }
        }
    }

    /**
     * Spaces, sectors and users are keyed by numeric id, and the other three by document reference
     * id. These maps are rebuilt in loadSectorsAndSpaces.
     */
    internal var spaceMap = mutableMapOf<Long, Space>()
    internal var sectorMap = mutableMapOf<Long, Sector>()
    internal var userMap = mutableMapOf<Long, FlexUser>()
    internal var assignmentMap = mutableMapOf<String, Assignment>()
    internal var reservationMap = mutableMapOf<String, Reservation>()
    internal var consumptionMap = mutableMapOf<String, SpaceConsumption>()

    /**
     * Filters on observableDispatcher, and a null filter keeps every entry. Map.filter returns a
     * new map, so onComplete gets a snapshot, not sectorMap. The call suspends until onComplete
     * returns on dispatcher.
     */
    suspend fun getSectorMap(dispatcher: CoroutineDispatcher = Dispatchers.Main,
                        filter: ((Sector) -> Boolean)? = null,
                        onComplete: suspend (Map<Long, Sector>) -> Unit) = withContext(observableDispatcher) {
        val sectors = sectorMap.filter { filter?.invoke(it.value) ?: true }
        withContext(dispatcher) { onComplete(sectors) }
    }

    fun getSpace(id: Long,
                 onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
                 onComplete: suspend (Space) -> Unit) {
        // This does not suspend: it returns at once. An unknown id returns silently, so onComplete
        // is never invoked and the caller gets no callback.
        observableDispatcher.launchOn {
            val space = spaceMap[id] ?: return@launchOn
            withContext(onCompleteDispatcher) { onComplete(space) }
        }
    }

    /**
     * Works like getSectorMap over spaceMap: filtering on observableDispatcher, then onComplete on
     * dispatcher with a new filtered map.
     */
    suspend fun getSpaceMap(dispatcher: CoroutineDispatcher = Dispatchers.Main,
                        filter: ((Space) -> Boolean)? = null,
                        onComplete: suspend (Map<Long, Space>) -> Unit) = withContext(observableDispatcher) {
        val spaces = spaceMap.filter { filter?.invoke(it.value) ?: true }
        withContext(dispatcher) { onComplete(spaces) }
    }

    /**
     * Works like getSectorMap over userMap.
     */
    suspend fun getUserMap(dispatcher: CoroutineDispatcher = Dispatchers.Main,
                      filter: ((FlexUser) -> Boolean)? = null,
                      onComplete: suspend (Map<Long, FlexUser>) -> Unit) = withContext(observableDispatcher) {
        val users = userMap.filter { filter?.invoke(it.value) ?: true }
        withContext(dispatcher) { onComplete(users) }
    }

    /**
     * Unlike the map getters, this launches and returns at once, and the caller must name the
     * callback dispatcher. A null predicate returns every reservation.
     */
    fun getReservationList(onCompleteDispatcher: CoroutineDispatcher, predicate: ((Reservation) -> Boolean)?, onComplete: suspend (List<Reservation>) -> Unit) {
        observableDispatcher.launchOn {
            val reservations = reservationMap.values.filter { predicate?.invoke(it) ?: true }
            withContext(onCompleteDispatcher) { onComplete(reservations) }
        }
    }
}
