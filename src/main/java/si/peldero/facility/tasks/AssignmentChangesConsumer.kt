/*
 * Applies a batch of assignment document changes to an AssignmentTransformer's assignmentMap and
 * republishes it. Each added or updated assignment gets its filters calculated, with space
 * cleanups read from the transformer's spacesMapping, and then gets a data item; removals drop the
 * map entry. Applied changes are collected as AssignmentDataChange entries, and only after the
 * whole batch are sub-assignment and notification state recalculated and both relays fed.
 */
package si.peldero.facility.tasks

import android.annotation.SuppressLint
import io.reactivex.functions.Consumer
import si.peldero.common.models.Assignment
import si.peldero.common.preferences.getDeveloperOptionWriteAssignmentLogs
import si.peldero.common.utils.launchOn
import si.peldero.facility.tasks.AssignmentContract.AssignmentDataChange
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference
import timber.log.Timber

/**
 * This consumer class helps in consuming [List] [ChangedObjectReference]s
 * and applies them to the assignments of the [AssignmentTransformer]
 */
internal class AssignmentChangesConsumer(
    internal val assignmentTransformer: AssignmentTransformer,
    private val userId: Long
) :
    Consumer<List<ChangedObjectReference<Assignment>>> {

    @SuppressLint("TimberArgCount")
    override fun accept(listDocumentChanges: List<ChangedObjectReference<Assignment>>) {
        // Everything below, including the map writes and relay emissions, runs in the block given
        // to launchOn with the transformer's observableDispatcher.
        launchOn(assignmentTransformer.observableDispatcher) {
            // Collects one entry per applied change: added and updated changes with a null
            // changedObject add nothing, while removals always add one.
            val listDataChanges = mutableListOf<AssignmentDataChange>()
            listDocumentChanges.forEach { change ->
                val documentReferenceId = change.documentReferenceId
                if (getDeveloperOptionWriteAssignmentLogs(assignmentTransformer.sharedPreferences)) {
                    Timber.i("${assignmentTransformer.LOGS_DATA_TAG} assignmentChanges(), change type: ${change.changeType}, assignment:${change.changedObject}")
                }
                when (change.changeType) {
                    ChangeType.ITEM_ADDED -> {
                        (change.changedObject)?.let {
                            // Filters are calculated first so the data item generated next is
                            // built from the assignment after calculateFilters has run.
                            it.calculateFilters(
                                userId = userId,
                                getSpaceCleanupForSpace = SpaceCleanupLookup(
                                    documentReferenceId, change, this@AssignmentChangesConsumer, listDataChanges
                                )
                            )
                            val newDataItem = assignmentTransformer.generateDataItem(it)
                            // Stores the assignment paired with its data item under the document
                            // id, replacing any existing entry with that id.
                            assignmentTransformer.assignmentMap[documentReferenceId] = it to newDataItem

                            listDataChanges.add(
                                AssignmentDataChange(
                                    changeType = change.changeType,
                                    documentReferenceId = documentReferenceId,
                                    assignment = it,
                                    dataItem = newDataItem
                                )
                            )

                            assignmentTransformer.addFutureAssignmentUpdateUI(it, userId)
                        }
                    }
                    ChangeType.ITEM_UPDATED -> {
                        (change.changedObject).let {
                            it?.let { assignment ->
                                assignment.calculateFilters(
                                    userId = userId,
                                    getSpaceCleanupForSpace = SpaceCleanupLookupAlt(
                                        documentReferenceId, change, this@AssignmentChangesConsumer, listDataChanges
                                    )
                                )

                                // Read before the put below replaces it; null when the id has no
                                // entry yet, such as an update arriving without a prior add.
                                val oldAssignment = assignmentTransformer.assignmentMap[documentReferenceId]

                                // Reuses the previous data item through updateDataItem when one
                                // exists, otherwise builds a fresh one as for an add.
                                val updatedDataItem = oldAssignment?.second?.let { oldDataItem ->
                                    assignmentTransformer.updateDataItem(oldDataItem, assignment)
                                } ?: assignmentTransformer.generateDataItem(assignment)

                                assignmentTransformer.assignmentMap[documentReferenceId] = assignment to updatedDataItem

                                listDataChanges.add(
                                    AssignmentDataChange(
                                        changeType = change.changeType,
                                        documentReferenceId = documentReferenceId,
                                        assignment = assignment,
                                        dataItem = updatedDataItem
                                    )
                                )

                                // Receives the previous assignment's show_in_future, or null when
                                // there was no previous entry.
                                assignmentTransformer.updateFutureAssignmentUpdateUI(
                                    assignment,
                                    oldAssignment?.first?.show_in_future,
                                    userId
                                )
                            }
                        }
                    }
                    // The future-assignment UI is told only when the removed object is present,
                    // but the map entry is dropped and a change recorded even when changedObject
                    // is null.
                    ChangeType.ITEM_REMOVED -> {
                        (change.changedObject).let { assignment ->
                            assignment?.let {
                                assignmentTransformer.removeFutureAssignmentUpdateUI(assignment)
                            }
                        }
                        assignmentTransformer.assignmentMap.remove(documentReferenceId)

                        // A removal change carries only its type and document id, with no
                        // assignment or data item.
                        listDataChanges.add(
                            AssignmentDataChange(
                                changeType = change.changeType,
                                documentReferenceId = documentReferenceId
                            )
                        )
                    }
                }
            }
            // Runs once per batch, even an empty one: sub-assignment and notification state are
            // recalculated from the updated map before the relays emit, and dataRelay receives a
            // toMap() copy rather than the mutable map itself.
            assignmentTransformer.run {
                this.checkHasSubAssignments()
                this.calculateNotification(userId)
                this.batchChangesRelay.accept(listDataChanges)
                this.dataRelay.accept(this.assignmentMap.toMap())
            }
        }
    }
}
