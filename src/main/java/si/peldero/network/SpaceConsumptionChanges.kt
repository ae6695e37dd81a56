/*
 * Applies one consumption change to the presenter's consumption mapping, its current consumption
 * and the view. The incoming document is compared with the stored version, which is looked up
 * before any write. The view then gets a full model for a new consumption, a diff for an existing
 * one, or null when the consumption leaves the assignment or is removed.
 */
package si.peldero.network

import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObject

internal suspend fun AssignmentDetailsPresenter.handleSpaceConsumptionChange(changedDocument: ChangedObject<AssignmentConsumption>) {
    val changedObject = changedDocument.changedObject!!
    val consumption = changedObject.copyDataModel()
    val localVersion = assignmentConsumptionMapping[consumption.documentReference.id]
    // Ignore changes that neither belonged to nor now belong to the current assignment
    if ((localVersion == null || !localVersion.assignmentIds.contains(assignment?.id)) && !consumption.assignmentIds.contains(assignment?.id)) {
        return
    }
    when (changedDocument.changeType) {
        ChangeType.ITEM_UPDATED,
        ChangeType.ITEM_ADDED -> {
            // The consumption has left this assignment, so its entry is dropped and the current
            // consumption is cleared if it is the same one.
            if (!consumption.assignmentIds.contains(assignment?.id)) {
                assignmentConsumptionMapping.remove(consumption.documentReference.id)
                if (this.consumption?.id == consumption.id) this.consumption = null
                withMainContext {
                    mvpView?.updateAssignmentConsumption(null)
                }
                return
            }
            assignmentConsumptionMapping[consumption.documentReference.id] = consumption
            val model = AssignmentConsumption.Model.newItem(consumption, consumptionAddonAddonItems, sharedPreferences.getLanguageId())
            this.consumption = consumption
            if (localVersion != null) {
                val changes = localVersion.dataChanges(consumption)
                // The view is only told when the diff against the stored version holds a change.
                if (changes.hasChange()) {
                    withMainContext {
                        mvpView?.updateAssignmentConsumption(model, changes)
                    }
                }
            } else {
                withMainContext {
                    mvpView?.updateAssignmentConsumption(model)
                }
            }
        }
        ChangeType.ITEM_REMOVED -> {
            assignmentConsumptionMapping.remove(consumption.documentReference.id)
            withMainContext {
                mvpView?.updateAssignmentConsumption(null)
            }
        }
        else -> {}
    }
}
