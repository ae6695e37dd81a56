/*
 * Runs as a Runnable for one assignment. On the presenter's observable dispatcher, it resets that
 * assignment's space from every assignment in the presenter's assignment map. It then reports the
 * space to the view as an updated item on the main context. Last, it removes and disposes the
 * handle stored for the assignment's document id.
 */
package si.peldero.facility.spaces

import si.peldero.common.models.Assignment
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

// Refreshes the assignments of the affected space in the view, then releases the scheduled handle.
class FutureAssignmentTask constructor(
    private val presenter: AbstractSpacesPresenter<*>,
    private val assignment: Assignment
) : Runnable {
    override fun run() {
        // An assignment without a space id skips the refresh but still has its handle released.
        assignment.id_space?.let {
            presenter.observableDispatcher.launchOn {
                // A space id missing from the presenter's map sends nothing to the view.
                presenter.spaceMap[it.toLong()]?.let { space ->
                    space.setSpaceAssignments(presenter.assignmentMap.values)
                    withMainContext {
                        presenter.mvpView?.batchSpaceChanges(
                            mutableListOf(
                                ChangedObjectReference(
                                    space.documentReferenceId,
                                    ChangeType.ITEM_UPDATED,
                                    space,
                                    null
                                )
                            )
                        )
                    }
                }
            }
        }
        // dispose is called only if the list held an entry for this document id.
        presenter.handlerDisposableList.remove(assignment.documentId)?.dispose()
    }
}
