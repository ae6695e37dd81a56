/*
 * Backs a screen that adds a new consumption record for a space or edits an existing one, as addon
 * items with quantities. loadConsumptionItems reads the user, facility and language ids from
 * shared preferences and combines five Firestore streams. It caches the matched consumption,
 * space, urgent assignment, filtered addon items and checked-in reservations in fields, then hands
 * the items to the view. createNewConsumptionOrUpdateOldOne later reads those fields and
 * documentId, so it relies on a load having emitted first. A new record is saved through the
 * service, and on success a space attribute is cleared and the assignment is completed; an
 * existing record's document is updated directly.
 */
package si.peldero.facility.consumption.addedit

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

import si.peldero.common.models.Assignment
import si.peldero.common.models.Attributes
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.ReservationStatus
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.common.AddonType
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.launchOnIO
import si.peldero.facility.consumption.addedit.reservation.ConsumptionReservationDialog
import si.peldero.facility.util.mapAddonItemsToConsumption
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class AddEditSpaceConsumptionPresenter(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    sharedPreferences: SharedPreferences
) : BasePresenter<AddEditSpaceConsumptionContract.View>(facilityApi, sharedPreferences) {

    /**
     * Set by each load emission; it stays null in edit mode when no consumption matches
     * documentId, which sends the view to its error path.
     */
    var consumption: SpaceConsumption? = null
    var consumptionAddonAddonItems: List<ConsumptionAddonItem> = listOf()
    var space: Space? = null
    var urgentAssignment: Assignment? = null
    /**
     * Rebuilt on every emission, cleared and then refilled, so it holds only the latest snapshot
     * of reservations that are checked in on this space.
     */
    val reservationList = ArrayList<ConsumptionReservationDialog.SimpleReservation>()

    var userId: Long = -1L
    private lateinit var languageId: String
    private var facilityId: Long = -1L
    /**
     * Null means create mode; this value picks the branch in createNewConsumptionOrUpdateOldOne.
     */
    private var documentId: Long? = null

    fun loadConsumptionItems(
        context: Context,
        addonType: AddonType,
        spaceId: Long,
        documentId: Long?,
        urgentAssignmentRefId: String?,
        savedInstanceState: Bundle?
    ) {
        this.documentId = documentId
        this.userId = getUserId(sharedPreferences)
        this.facilityId = getSelectedFacilityId(sharedPreferences)
        this.languageId = getLanguageId(sharedPreferences)

        // zip pairs emissions by index: it emits only after all five sources have emitted, and the
        // nth result combines each source's nth item. The combiner runs on the io scheduler, so
        // the fields below are assigned off the main thread.
        val observable = Observable.zip(
            firestoreService.spaceConsumptionsListBehaviourRelay,
            firestoreService.consumptionAddonItemsObservable,
            firestoreService.spacesListBehaviourRelay,
            firestoreService.reservationsObservable,
            firestoreService.assignmentsObservable
        ) { consumptions, consumptionAddonItems, spaces, reservations, assignments ->

            consumption = if (documentId != null) {
                consumptions.firstOrNull { it.documentId == documentId }
            } else {
                // In create mode a fresh object is built, so consumption is never null here and
                // the error branch can only come from edit mode.
                SpaceConsumption.new(addonType, spaceId, sharedPreferences = sharedPreferences)
            }

            space = spaces.firstOrNull { it.id == spaceId }

            urgentAssignment =
                assignments.firstOrNull { it.documentReference.id == urgentAssignmentRefId }

            // Keeps only items linked to this addon type, ordered by their per-type sort order,
            // with id breaking ties.
            consumptionAddonAddonItems = consumptionAddonItems
                .filter { consumptionAddonItem ->
                    consumptionAddonItem.addonIds.any { it == addonType.id }
                }
                .sortedWith(
                    compareBy(
                        { it.getConsumptionSortOrder(addonType) },
                        { it.id })
                )

            // Maps item id to the saved quantity, or is null when consumption is null; items
            // without a saved quantity get a null value in the map at the quantities step.
            val savedQuantities = consumption?.mapAddonItemsToConsumption(consumptionAddonAddonItems, languageId)
                ?.map { it.id to it.quantity }
                ?.toMap()

            reservationList.clear()
            reservationList.addAll(reservations.mapNotNull { reservation ->
                if (reservation.id_space == spaceId && reservation.status == ReservationStatus.CHECKED_IN.id) {
                    ConsumptionReservationDialog.SimpleReservation.new(context, reservation)
                } else {
                    null
                }
            })

            val quantities = consumptionAddonAddonItems.map {
                it to savedQuantities?.get(it.id)
            }.toMap()
            // The map built by toMap keeps insertion order, so items reach the view in the sorted
            // order above.
            SpaceConsumptionTemp(quantities, consumption == null)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { space ->
                    if (space.isConsumptionNull) {
                        mvpView?.showError(Throwable("Couldn't find consumption with id of $documentId on Facility $facilityId on space $spaceId"))
                    } else {
                        mvpView?.showItems(space.items, savedInstanceState)
                    }
                },
                { throwable -> mvpView?.showError(throwable) }
            )

        subscriptions.add(observable)
    }

    /**
     * Returns a lambda, so consumption id and facilityId are read when an error occurs, not when
     * the handler is made.
     */
    private fun logErrorAndNotifyCrashlytics(): (Throwable) -> Unit {
        return {
            Timber.e(it, " error when updating space consumption with id of: ${consumption?.id} in facility of id: $facilityId")
            FirebaseCrashlytics.getInstance()
                .recordException(
                    Throwable(
                        " error when updating space consumption with id of: ${consumption?.id} in facility of id: $facilityId",
                        it
                    )
                )
        }
    }

    fun createNewConsumptionOrUpdateOldOne(
        selectedAddonItems: List<EditSpaceConsumptionAdapter.SavedDataItem>,
        addonType: AddonType,
        spaceId: Long,
        reservationId: Long?
    ) {
        // Keys are item ids as strings: an item with id 12 and quantity 3 becomes "12" to 3. If an
        // id appears twice, the later entry wins.
        val spaceConsumptionItems = selectedAddonItems.map { it.id.toString() to it.quantity }.toMap()

        if (documentId == null) {
            consumption = SpaceConsumption.new(addonType, spaceId, reservationId, spaceConsumptionItems, sharedPreferences)
            firestoreService.saveNewSpaceConsumption(
                consumption!!,
                { exception ->
                    mvpView?.recordNonFatalException(exception)
                },
                {
                    // Runs only after the save succeeds, so the attribute and the assignment stay
                    // untouched on failure.
                    removeSpaceAttributeIfExists()
                    completeUrgentAssignment()
                }
            )
        } else {
            // The update is not awaited; the assignment is completed whatever its outcome, even
            // when consumption or its reference is null and nothing is written.
            consumption?.documentReference?.update(
                "addon_items", spaceConsumptionItems,
                "sync_flag", 2,
                "updated", Timestamp.now()
            )
            completeUrgentAssignment()
        }
    }

    fun completeUrgentAssignment() {
        // Acts only when an assignment matched the given reference and is not yet completed; the
        // user id is read from preferences again rather than taken from the field.
        if (urgentAssignment != null && urgentAssignment?.isCompleted == false) {
            urgentAssignment?.changeStateOfAssignment(Assignment.State.DONE, getUserId(sharedPreferences))
        }
    }

    /**
     * Works from the space cached by the last load, on the IO dispatcher, and writes to Firestore
     * only when the attribute was present.
     */
    private fun removeSpaceAttributeIfExists() {
        space?.let { space ->
            launchOnIO {
                val newAttributes = space.attributes.toMutableList()
                if (newAttributes.contains(Attributes.DECLINED_MINIBAR_REFILL)) {
                    newAttributes.remove(Attributes.DECLINED_MINIBAR_REFILL)
                    if (newAttributes.size > 1) {
                        // Sorting is skipped for zero or one remaining entries, where order cannot
                        // change.
                        newAttributes.sortBy { it }
                    }
                    space.updateFirestoreModel(
                        onError = logErrorAndNotifyCrashlytics(),
                        block = {
                            it["attributes"] = newAttributes
                            it["id_updated_by"] = userId
                            it["updated"] = Timestamp.now()
                        }
                    )
                }
            }
        }
    }

    /**
     * Carries one combined result from the zip to the subscriber on the main thread.
     */
    class SpaceConsumptionTemp(
        val items: Map<ConsumptionAddonItem, Int?>, val isConsumptionNull: Boolean
    )
}
