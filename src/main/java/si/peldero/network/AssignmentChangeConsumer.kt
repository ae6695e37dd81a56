/*
 * Applies one change notification about an assignment to the presenter's state and view, running
 * on the presenter's observable dispatcher. If the changed item is the assignment being shown and
 * it was updated, the code recomputes its sub-assignments, diffs the old and new data, and
 * replaces the presenter's copy. It then reloads the space if that field changed, and pushes the
 * result to the view on the main context. Any other item is added to, updated in or removed from
 * the presenter's assignment list. If that item's parent is assignmentId, the view also gets the
 * refreshed sub-assignments.
 */
package si.peldero.network

import io.reactivex.functions.Consumer
import si.peldero.common.models.Assignment
import si.peldero.common.models.common.DataChanges
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.removeItemIf
import si.peldero.common.utils.updateItemIf
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

internal class AssignmentChangeConsumer(private val presenter: AssignmentDetailsPresenter, private val assignmentId: Long)
  : Consumer<ChangedObjectReference<Assignment>> {

  override fun accept(reference: ChangedObjectReference<Assignment>) {
    presenter.observableDispatcher.launchOn {
      // The changed object must be present; a null one throws inside the launched block.
      val changedAssignment = reference.changedObject!!

      if (changedAssignment.documentReference.id == presenter.assignment?.documentReference?.id) {

        when (reference.changeType) {
          ChangeType.ITEM_UPDATED -> {
            presenter.subAssignments = presenter.assignmentList.filter {
              it.id_parent != null && it.id_parent == assignmentId
            }.toMutableList()
            // The diff is taken against the presenter's previous assignment, so it has to run
            // before that copy is replaced just below.
            val dataChanges = changedAssignment.dataChanges(presenter.assignment)

            presenter.assignment = changedAssignment.copyDataModel()
            // The space is reloaded only when the diff flags a space change and the new assignment
            // has a space id.
            if (dataChanges.hasChange(Assignment.CHANGE_SPACE) && presenter.assignment?.id_space != null) {
              presenter.loadSpace(presenter.assignment?.id_space!!)
            }

            withMainContext {
              presenter.mvpView?.updateAssignment(changedAssignment, presenter.subAssignments, presenter.assignmentCodes, dataChanges)
            }
          }

          else -> arrayListOf<Assignment>()
        }
      } else {
        when (reference.changeType) {
          ChangeType.ITEM_ADDED -> presenter.assignmentList.add(changedAssignment)

          ChangeType.ITEM_UPDATED -> presenter.assignmentList.updateItemIf(changedAssignment) { a, b ->
            a.documentReference.id == b.documentReference.id
          }

          ChangeType.ITEM_REMOVED -> presenter.assignmentList.removeItemIf {
            it.documentReference.id == changedAssignment.documentReference.id
          }
        }

        // A sub-assignment of the shown assignment changed: refresh the sub-assignments in the view
        if (changedAssignment.id_parent != null && changedAssignment.id_parent == assignmentId) {
          // The view is refreshed only while an assignment is shown, and the list is refiltered
          // after the add, update or remove above.
          presenter.assignment?.let {
            presenter.subAssignments = presenter.assignmentList.filter {
              it.id_parent != null && it.id_parent == assignmentId
            }.toMutableList()
            val dataChanges = DataChanges().apply { withChange(Assignment.CHANGE_SUB_ASSIGNMENTS) }

            withMainContext {
              presenter.mvpView?.updateAssignment(it, presenter.subAssignments, presenter.assignmentCodes, dataChanges)
            }
          }
        }
      }
    }
  }
}
