/*
 * Applies each batch of assignment changes to the presenter's assignment list on the presenter's
 * observable dispatcher, but only for assignments in this space or already listed. After each
 * applied change it recounts the changed item's type group, posts that count on the main context,
 * and then calls handleFutureAssignmentUpdateUI for the item.
 */
package si.peldero.facility.spaces.details

import io.reactivex.functions.Consumer

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentType
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.removeItemIf
import si.peldero.common.utils.updateItemIf
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

internal class AssignmentChangesConsumer(private val presenter: SpaceDetailsPresenter) : Consumer<List<ChangedObjectReference<Assignment>>> {
    override fun accept(listChanges: List<ChangedObjectReference<Assignment>>) {
        presenter.observableDispatcher.launchOn {
            for (changedObjectReference in listChanges) {
                val item = changedObjectReference.changedObject!!
                val inSpace = item.id_space == presenter.spaceId
                val existsInList = presenter.assignmentsList.any { it.documentId == item.documentId }
                // Changes to assignments that are neither in this space nor already listed are
                // ignored, so other spaces' items never enter the list.
                if (inSpace || existsInList) {
                    // An update may move an assignment into or out of this space
                    val changeType = when (changedObjectReference.changeType) {
                        // An update of a listed item that is no longer in this space becomes a
                        // removal, one in space and listed stays an update, and one in space but
                        // not listed becomes an addition; the guard above rules out the remaining
                        // case.
                        ChangeType.ITEM_UPDATED -> if (!inSpace && existsInList)
                            ChangeType.ITEM_REMOVED
                        else if (!inSpace || existsInList)
                            ChangeType.ITEM_UPDATED
                        else ChangeType.ITEM_ADDED
                        ChangeType.ITEM_ADDED -> ChangeType.ITEM_ADDED
                        ChangeType.ITEM_REMOVED -> ChangeType.ITEM_REMOVED
                    }
                    val list = presenter.assignmentsList
                    when (changeType) {
                        ChangeType.ITEM_UPDATED -> list.updateItemIf(item) { oldItem, newItem -> oldItem.documentId == newItem.documentId }
                        ChangeType.ITEM_ADDED -> list.add(item)
                        ChangeType.ITEM_REMOVED -> {
                            list.removeItemIf { it.documentId == item.documentId }
                            // The handler stored under this document id is removed and disposed
                            // along with the item; if none is stored, the safe call skips it.
                            presenter.handlerDisposableList.remove(item.documentId)?.dispose()
                        }
                    }

                    // Only the changed item's group is recounted: Task, RoomOrder and Issue share
                    // one count, and other types change none. The count is computed on the
                    // dispatcher, and only the view update runs on the main context.
                    when (item.assignmentType) {
                        AssignmentType.Task, AssignmentType.RoomOrder, AssignmentType.Issue -> {
                            val list1 = listOf(AssignmentType.Task, AssignmentType.RoomOrder, AssignmentType.Issue)
                            val result = presenter.calculateAssignmentCount(list1)
                            withMainContext {
                                TaskCountUpdate(result, presenter).run()
                            }
                        }
                        AssignmentType.Repair -> {
                            val result = presenter.calculateAssignmentCount(listOf(AssignmentType.Repair))
                            withMainContext {
                                RepairCountUpdate(result, presenter).run()
                            }
                        }
                        AssignmentType.FlawCleaning -> {
                            val result = presenter.calculateAssignmentCount(listOf(AssignmentType.FlawCleaning))
                            withMainContext {
                                FlawCleaningCountUpdate(result, presenter).run()
                            }
                        }
                        else -> {
                        }
                    }
                    presenter.handleFutureAssignmentUpdateUI(item)

                }

            }
        }
    }
}
