/*
 * Loads the consumption records for one space and one addon type, keeps them live, and creates new
 * empty ones. loadConsumptions zips five Firestore streams to build a map from each matching
 * consumption to its addon-item models, and to rebuild the list of checked-in reservations. It
 * then listens to two change relays and pushes single additions, updates and removals to the view.
 * The zip step also fills the space, urgent-assignment and addon-item fields. Later change
 * handling and createNewEmptyConsumption read those fields, so they see empty or null values until
 * the zip has emitted once.
 */
package si.peldero.facility.consumption.details

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function5
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

import si.peldero.common.models.Assignment
import si.peldero.common.models.Attributes
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.Reservation
import si.peldero.common.models.ReservationStatus
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.common.AddonType
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.launchOnIO
import si.peldero.facility.consumption.addedit.reservation.ConsumptionReservationDialog
import si.peldero.facility.util.mapAddonItemsToConsumption
import si.peldero.network.api.ChangeType
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class SpaceConsumptionPresenter(facilityApi: FacilityApi,
                                private val firestoreService: FacilityFirestoreService,
                                sharedPreferences: SharedPreferences) : BasePresenter<SpaceConsumptionContract.View>(facilityApi, sharedPreferences), SpaceConsumptionContract.Presenter {

    /**
     * Set on each zip emission. While null, attribute removal after a save does nothing.
     */
    private var space: Space? = null
    /**
     * Stays null when no reference id was passed or no assignment matches it. In that case
     * completeUrgentAssignment does nothing.
     */
    private var urgentAssignment: Assignment? = null

    /**
     * Cached from the zip so the change handlers can map later consumptions without reloading.
     * Before the first emission it is empty, so early changes map against no items.
     */
    private var consumptionAddonAddonItems = listOf<ConsumptionAddonItem>()

    /**
     * Rebuilt on every zip emission. It holds only reservations for this space whose status is
     * checked in.
     */
    val reservationList: MutableList<ConsumptionReservationDialog.SimpleReservation> = mutableListOf()

    override fun loadConsumptions(context: Context, spaceId: Long, addonType: AddonType, languageId: String, urgentAssignmentDocumentRefId: String?) {
        // zip pairs the nth emission of every source, so a result appears only once all five
        // streams have emitted. A fresh emission from one stream waits until each of the others
        // emits again.
        this.subscriptions.add(
            Observable.zip(firestoreService.spaceConsumptionsListBehaviourRelay,
                    firestoreService.consumptionAddonItemsObservable,
                    firestoreService.spacesListBehaviourRelay,
                    firestoreService.reservationsObservable,
                    firestoreService.assignmentsObservable,
                    Function5 { spaceConsumptionList: List<SpaceConsumption>,
                                consumptionAddonItems: List<ConsumptionAddonItem>,
                                spaces: List<Space>,
                                reservations: List<Reservation>,
                                assignments: List<Assignment> ->

                        consumptionAddonAddonItems = consumptionAddonItems
                        val map = mutableMapOf<SpaceConsumption, List<SpaceConsumption.Model>>()
                        space = spaces.firstOrNull { it.id == spaceId }
                        // Matches on the assignment's document reference id, not on a numeric id.
                        urgentAssignment = if (urgentAssignmentDocumentRefId != null) assignments.firstOrNull { it.documentReference.id == urgentAssignmentDocumentRefId } else null
                        // Both conditions must hold. A consumption for the right space but another
                        // addon type is left out of the map.
                        val list = spaceConsumptionList.filter { it.spaceId == spaceId && it.addonId == addonType.id }

                        list.forEach {
                            map[it] = it.mapAddonItemsToConsumption(this.consumptionAddonAddonItems, languageId)
                        }

                        // Clearing first makes each emission replace the list rather than append
                        // duplicates.
                        reservationList.clear()
                        reservationList.addAll(reservations.mapNotNull {
                            if (it.id_space == spaceId && it.status == ReservationStatus.CHECKED_IN.id) ConsumptionReservationDialog.SimpleReservation.new(context, it) else null
                        })
                        return@Function5 map
                    }
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ data ->
                        mvpView?.showData(data)
                    }, { error ->
                        mvpView?.showError(error)
                    })
        )

        this.subscriptions.add(firestoreService.consumptionAddonItemChangedBehaviorRelay
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ changedAddonItem ->
                    when (changedAddonItem.changeType) {
                        ChangeType.ITEM_UPDATED -> {
                            // Only updates are forwarded. Added or removed addon items are ignored
                            // here, and the cached addon-item list is not refreshed by this
                            // handler.
                            mvpView?.updateConsumptionAddonItem(changedAddonItem.changedObject!!)
                        }
                        else -> Unit
                    }
                }, { error ->
                    mvpView?.showError(error)
                })
        )

        this.subscriptions.add(firestoreService.spaceConsumptionChangedBehaviorRelay
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ changedAddonsReference ->
                    val changedAddons = changedAddonsReference?.changedObject ?: return@subscribe
                    when (changedAddonsReference.changeType) {
                        ChangeType.ITEM_ADDED -> {
                            // Changes for other spaces or other addon types are dropped.
                            if (changedAddons.spaceId == spaceId && changedAddons.addonId == addonType.id)
                                // New consumptions are mapped with the addon items cached at the
                                // last zip emission.
                                mvpView?.addConsumptionItem(changedAddons, changedAddons.mapAddonItemsToConsumption(this.consumptionAddonAddonItems, languageId))
                        }
                        ChangeType.ITEM_UPDATED -> {
                            if (changedAddons.spaceId == spaceId && changedAddons.addonId == addonType.id)
                                mvpView?.updateConsumptionItem(changedAddons, changedAddons.mapAddonItemsToConsumption(this.consumptionAddonAddonItems, languageId))
                        }
                        ChangeType.ITEM_REMOVED -> {
                            // Only the space id is compared here, so a removal for any addon type
                            // of this space reaches the view.
                            if (changedAddons.spaceId == spaceId)
                                mvpView?.removeConsumptionItem(changedAddons)
                        }
                    }
                }, { error ->
                    mvpView?.showError(error)
                })
        )
    }

    override fun createNewEmptyConsumption(addonType: AddonType, spaceId: Long, reservationId: Long?) {
        // The first lambda handles a failed save. The trailing lambda runs only after a successful
        // save.
        firestoreService.saveNewSpaceConsumption(SpaceConsumption.new(addonType, spaceId, reservationId, sharedPreferences = sharedPreferences),
                {
                    mvpView?.recordNonFatalException(it)
                }
        ) {
            // Runs first, then the urgent assignment is closed.
            removeSpaceAttributeIfExists()
            completeUrgentAssignment()
        }
    }

    override fun completeUrgentAssignment() {
        val assignment = urgentAssignment
        // An already completed assignment is left as it is. Otherwise it is set to done under the
        // current user id from preferences.
        if (assignment != null && !assignment.isCompleted) {
            assignment.changeStateOfAssignment(Assignment.State.DONE, getUserId(sharedPreferences))
        }
    }

    /**
     * Returns a handler that reads space?.id when an error arrives, not when the handler is
     * created. It logs the error and records it in Crashlytics wrapped with that id.
     */
    internal fun logErrorAndNotifyCrashlytics(): (Throwable) -> Unit {
        return {
            Timber.e(it, " error when updating space with id of: ${space?.id}")
            FirebaseCrashlytics.getInstance().recordException(Throwable(" error when updating space with id of: ${space?.id} ", it))
        }
    }

    // Drops the declined-minibar-refill attribute from the space once a consumption is recorded
    private fun removeSpaceAttributeIfExists() {
        // With no loaded space nothing is launched. The update runs off the main thread.
        space?.let {space ->
            launchOnIO {
                // Works on a copy of the attributes. Null attributes become an empty list, so
                // contains is false and nothing is written.
                val attributes = space.attributes?.toMutableList() ?: mutableListOf()
                if (attributes.contains(Attributes.DECLINED_MINIBAR_REFILL)) {
                    attributes.remove(Attributes.DECLINED_MINIBAR_REFILL)
                    // The remaining attributes are stored sorted by their natural order. For
                    // example, [C, DECLINED_MINIBAR_REFILL, A] becomes [C, A] after removal and
                    // then [A, C].
                    if (attributes.size > 1) {
                        attributes.sortWith(compareBy { it })
                    }

                    // A write happens only when the attribute was present. It sets the new
                    // attribute list, the current user as updater and the current timestamp, and
                    // errors go to the Crashlytics handler.
                    space.updateFirestoreModel(null, logErrorAndNotifyCrashlytics()) {
                        it["attributes"] = attributes
                        it["id_updated_by"] = getUserId(sharedPreferences)
                        it["updated"] = Timestamp.now()
                    }

                }
            }
        }
    }
}
