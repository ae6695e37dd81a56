/*
 * Loads one assignment, its material consumption record and the addon items that belong to the
 * default addon type, then hands them to the view, and later writes the edited items back to
 * Firestore. getAssignmentConsumption zips three Firestore streams, keeps the matching consumption
 * in assignmentConsumption, and builds a new unsaved one when none matches.
 * createNewConsumptionOrUpdateOldOne reads that lateinit field. It may only run after the zip has
 * emitted at least once, or it throws.
 */
package si.peldero.network

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle

import com.google.firebase.Timestamp

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class AssignmentMaterialConsumptionActivityPresenter(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    sharedPreferences: SharedPreferences
) : BasePresenter<AssignmentMaterialConsumptionContract.View>(facilityApi, sharedPreferences) {

    /**
     * Keyed by consumption id and rebuilt on every zipped emission; if two consumptions share an
     * id, associateBy keeps the later one.
     */
    private var assignmentConsumptionMapping = mutableMapOf<Long, AssignmentConsumption>()
    lateinit var assignmentConsumption: AssignmentConsumption
    /**
     * Holds only the addon items whose addonIds include the default addon type id, replaced on
     * every zipped emission.
     */
    private var consumptionAddonAddonItems: MutableList<ConsumptionAddonItem> = mutableListOf()

    @SuppressLint("CheckResult")
    fun getAssignmentConsumption(assignmentId: Long, locationId: Long, materialTypeId: Long, sharedPreferences: SharedPreferences, savedInstanceState: Bundle?) {
        // zip emits only once all three sources have emitted, pairing their nth items. The
        // combining runs on the io scheduler, results and errors are delivered on the main thread,
        // and any error goes to showError.
        subscriptions.add(Observable
            .zip(
                firestoreService.assignmentsObservable,
                firestoreService.assignmentConsumptionsListBehaviourRelay,
                firestoreService.consumptionAddonItemsObservable,
                Function3 { assignments: List<Assignment>, assignmentConsumptions: List<AssignmentConsumption>, consumptionAddonItems: List<ConsumptionAddonItem> ->

                    run {
                        consumptionAddonAddonItems = consumptionAddonItems.filter { consumptionAddonItem ->
                            consumptionAddonItem.addonIds.any { addonId ->
                                addonId == AssignmentConsumption.DEFAULT_ADDON_TYPE.id
                            }
                        }.toMutableList()
                        assignmentConsumptionMapping = assignmentConsumptions.associateBy(AssignmentConsumption::id).toMutableMap()
                        // Picks the first consumption whose assignmentIds contain this assignment;
                        // if none does, a fresh record is prepared, so the field is always set
                        // here.
                        assignmentConsumption = assignmentConsumptions
                            .firstOrNull { consumption ->
                                assignmentId in consumption.assignmentIds
                            } ?: prepareNewConsumption(assignmentId)
                        // The assignment is null when no assignment has this id; a found one is
                        // passed on through copyDataModel.
                        Triple(
                            assignments.firstOrNull { it.id == assignmentId }?.copyDataModel(),
                            assignmentConsumption,
                            consumptionAddonAddonItems
                        )
                    }

                }
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { triple ->
                    mvpView?.showData(triple.first, triple.second ?: prepareNewConsumption(assignmentId), triple.third, savedInstanceState)
                },
                { throwable ->
                    mvpView?.showError(throwable)
                }
            )
        )
    }

    /**
     * Uses one calendar instant for both id and created; the id is that time in milliseconds
     * negated, e.g. 1,700,000,000,000 becomes -1,700,000,000,000.
     */
    private fun prepareNewConsumption(assignmentId: Long): AssignmentConsumption {
        val calendar = Calendar.getInstance()
        return AssignmentConsumption(
            assignmentIds = listOf(assignmentId),
            id = calendar.timeInMillis * -1,
            userId = getUserId(sharedPreferences),
            facilityId = getSelectedFacilityId(sharedPreferences),
            created = Timestamp(calendar.time),
            syncFlag = 3
        )
    }

    /**
     * Chooses between creating and updating by looking at documentId. A documentId of -1L means
     * the record is written as a new document with a generated id; otherwise only the listed
     * fields of its existing document are updated.
     */
    fun createNewConsumptionOrUpdateOldOne(addonItems: List<AssignmentConsumption.AddonItem>, customItems: Map<String, AssignmentConsumption.CustomAddonItem>) {
        if (assignmentConsumption.documentId == -1L) { // Create and set new AssignmentConsumption document
            assignmentConsumption.addonItems = addonItems
            assignmentConsumption.customAddonItems = customItems
            firestoreService.getFacilityDocumentRef(getSelectedFacilityId(sharedPreferences))
                .collection("assignment_consumptions")
                .document()
                .set(assignmentConsumption)
        }
        else { // Update AssignmentConsumption document
            // Adds up the quantities of both item kinds; e.g. addon quantities 2 and 3 plus a
            // custom quantity of 4 give 9.
            val quantitySum = addonItems.sumBy(AssignmentConsumption.AddonItem::quantity) + customItems.values.sumBy(AssignmentConsumption.CustomAddonItem::quantity)
            // update takes alternating field names and values, so each name must stay directly
            // before its value.
            assignmentConsumption.documentReference.update(
                "id_user", getUserId(sharedPreferences),
                "new_addon_items", addonItems,
                "custom_addon_items", customItems,
                "quantity_sum", quantitySum,
                "sync_flag", 2,
                "updated", Timestamp.now()
            )
        }
    }

}
