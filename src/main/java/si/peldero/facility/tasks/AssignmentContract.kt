/*
 * Defines the contract between an assignment presenter and its view. The view shows assignment
 * lists, errors, analytics events and confirmation dialogs. It also receives batches of changes as
 * AssignmentDataChange records, each keyed by a document reference id.
 */
package si.peldero.facility.tasks

import si.peldero.common.models.Assignment
import si.peldero.facility.tasks.list.AssignmentDataItem
import si.peldero.network.api.ChangeType
import si.peldero.network.mvp.MvpView

interface AssignmentContract {

    data class AssignmentDataChange(
        val changeType: ChangeType,
        val documentReferenceId: String,
        private val assignment: Assignment? = null,
        val dataItem: AssignmentDataItem? = null
    )

    interface View : MvpView {
        fun showAssignments(assignments: List<Assignment>, sortResult: List<AssignmentDataItem>)
        fun showError(error: Throwable)
        fun logAnalyticsEvent(assignment: Assignment, beforeState: Assignment.State)
        fun showSubAssignmentsNotCompletedDialog()
        fun showSpaceDirtyDialog(documentReferenceId: String, newState: Assignment.State)
        fun batchAssignmentChange(changes: List<AssignmentDataChange>)
    }
}
