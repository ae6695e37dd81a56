/*
 * Recounts the assignment group that a changed assignment belongs to and refreshes the matching
 * counter in the view. Running it launches work on the presenter's observable dispatcher. There
 * the count for the group is computed and the view is updated on the main context. The handler
 * stored under the assignment's document id is then removed and disposed.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentType
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

internal class FutureAssignmentUpdateRunnable(private val presenter: SpaceDetailsPresenter, private val assignment: Assignment) : Runnable {
    override fun run() {
        presenter.observableDispatcher.launchOn {
            // Task, RoomOrder and Issue share one combined count. Other types update nothing but
            // still release their handler below.
            when (assignment.assignmentType) {
                AssignmentType.Task,
                AssignmentType.RoomOrder,
                AssignmentType.Issue -> {
                    val assignmentCount = presenter.calculateAssignmentCount(listOf(
                            AssignmentType.Task,
                            AssignmentType.RoomOrder,
                            AssignmentType.Issue
                    ))
                    withMainContext {
                        // If mvpView is null, the safe call skips the update. Both components of
                        // the computed pair are passed on unchanged.
                        presenter.mvpView?.updateTaskCount(assignmentCount.first, assignmentCount.second)
                    }
                }
                AssignmentType.Repair -> {
                    // Only Repair assignments are counted for the repair counter.
                    val assignmentCount = presenter.calculateAssignmentCount(listOf(AssignmentType.Repair))
                    withMainContext {
                        presenter.mvpView?.updateRepairCount(assignmentCount.first, assignmentCount.second)
                    }
                }
                AssignmentType.FlawCleaning -> {
                    // FlawCleaning has its own separate counter.
                    val assignmentCount = presenter.calculateAssignmentCount(listOf(AssignmentType.FlawCleaning))
                    withMainContext {
                        presenter.mvpView?.updateFlawCleaningCount(assignmentCount.first, assignmentCount.second)
                    }
                }
                else -> {
                }
            }
            // Release the scheduled handler for this assignment
            presenter.handlerDisposableList.remove(assignment.documentId)?.dispose()
        }
    }
}
