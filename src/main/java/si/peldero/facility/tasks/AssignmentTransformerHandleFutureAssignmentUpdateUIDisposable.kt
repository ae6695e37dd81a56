/*
 * Runnable tied to one show_in_future timestamp. It removes and disposes that timestamp's handle,
 * then, on the observable dispatcher, recalculates filters for every assignment whose
 * show_in_future equals it. It rebuilds each assignment's data item, stores it in assignmentMap,
 * and publishes the batch plus a map snapshot.
 */
package si.peldero.facility.tasks

import com.google.firebase.Timestamp
import si.peldero.common.utils.launchOn
import si.peldero.facility.tasks.list.AssignmentDataItem
import si.peldero.network.api.ChangeType

internal class AssignmentTransformerHandleFutureAssignmentUpdateUIDisposable(
    private val transformer: AssignmentTransformer,
    private val showInFuture: Timestamp,
    private val userId: Long
): Runnable {

    override fun run() {

        // Removing by timestamp takes this handle out of the list, and a missing entry is skipped
        // by the safe call.
        transformer.handlerFutureDisposableList.remove(showInFuture)?.dispose()

        launchOn(transformer.observableDispatcher) {
            // Only the group whose key exactly equals showInFuture is used, and if no assignment
            // matches, nothing is published.
            transformer.assignmentMap.values.groupBy { it.first.show_in_future }[showInFuture]?.let { assignmentsToBeUpdated ->
                val changes = ArrayList<AssignmentContract.AssignmentDataChange>()
                assignmentsToBeUpdated.forEach {
                    val key = it.first.documentReference.id
                    // The lambda maps a space id to that space's default cleanup, or null when the
                    // space is unknown.
                    it.first.calculateFilters(userId) {
                        transformer.spacesMapping[it]?.getDefaultCleanup()
                    }
                    // Here updateDataItem's result is non-null, so every matching assignment is
                    // replaced and reported.
                    val newAssignmentDataItem: AssignmentDataItem = transformer.updateDataItem(it.second, it.first)
                    changes.add(
                        AssignmentContract.AssignmentDataChange(
                            changeType = ChangeType.ITEM_UPDATED,
                            documentReferenceId = key,
                            assignment = it.first,
                            dataItem = newAssignmentDataItem
                        )
                    )
                    transformer.assignmentMap[key] = Pair(it.first, newAssignmentDataItem)
                }
                if (changes.isNotEmpty()) {
                    transformer.batchChangesRelay.accept(changes)
                    transformer.dataRelay.accept(transformer.assignmentMap.toMap())
                }
            }
        }
    }

}
