/*
 * Runnable that refreshes due-time data items for assignments that have a due date and are neither
 * DONE nor ARCHIVED. It disposes the earlier handle, does its work on the observable dispatcher,
 * writes changed items back into assignmentMap, and publishes the batch and a map snapshot only
 * when something changed.
 */
package si.peldero.facility.tasks

import si.peldero.common.models.Assignment
import si.peldero.common.utils.launchOn
import si.peldero.network.api.ChangeType

internal class AssignmentTransformerHandleDueAssignmentUpdateUI(private val transformer: AssignmentTransformer): Runnable {

    override fun run() {

        // Disposing first drops the pending handle held in handlerDueDisposable before the next
        // one is set up at the end of this run.
        transformer.handlerDueDisposable?.dispose()
        launchOn(transformer.observableDispatcher) {
            val changes = ArrayList<AssignmentContract.AssignmentDataChange>()
            transformer.assignmentMap.values.filter { (assignment, _) ->
                assignment.due != null && assignment.state != Assignment.State.DONE && assignment.state != Assignment.State.ARCHIVED
            }.forEach {
                val key = it.first.documentReference.id
                val newAssignmentDataItem = transformer.updateDataItemDueTime(it.second, it.first)
                // Only non-null results from updateDataItemDueTime are reported and stored, and a
                // null result leaves that entry as it was.
                if (newAssignmentDataItem != null) {
                    changes.add(
                        AssignmentContract.AssignmentDataChange(
                            changeType = ChangeType.ITEM_UPDATED,
                            documentReferenceId = key,
                            assignment = it.first,
                            dataItem = newAssignmentDataItem
                        )
                    )
                    // The filter built a separate list, so replacing map entries here does not
                    // disturb the iteration.
                    transformer.assignmentMap[key] = Pair(it.first, newAssignmentDataItem)
                }
            }
            if (changes.isNotEmpty()) {
                transformer.batchChangesRelay.accept(changes)
                // toMap copies the map, so subscribers get a snapshot that later writes to
                // assignmentMap will not change.
                transformer.dataRelay.accept(transformer.assignmentMap.toMap())
            }

            // Schedule the next due-time refresh
            transformer.handleDueAssignmentUpdateUI()
        }
    }

}
