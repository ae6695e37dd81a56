/*
 * Processes each Firestore snapshot of assignments on the service's assignment dispatcher. It
 * applies the latest document changes to the service's assignmentsMap, rebuilds parent and child
 * links among the cached assignments, and then publishes the full list, the change batch, each
 * single change and the urgent subset through the service's relays. The handler holds no state of
 * its own: the map, the observingAssignments flag and the relays all belong to the service. Change
 * entries are collected only once an earlier snapshot has finished, so the first snapshot just
 * fills the map, then sets the flag and calls getLofoCategories on the main context.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.Assignment
import si.peldero.common.models.FilterModel
import si.peldero.common.models.FirestoreModel
import si.peldero.common.utils.isMatchingFilter
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

import timber.log.Timber

/**
 * Registered as a plain function of QuerySnapshot, so it can be passed straight to a snapshot
 * listener.
 */
internal class ObserveAssignmentsSnapshotHandler(private val service: FacilityFirestoreService) : (QuerySnapshot) -> Unit {
    override fun invoke(value: QuerySnapshot) {
        launchOn(service.assignmentObservableDispatcher) {
            val time = System.currentTimeMillis()
            // Keys are captured before any change is applied; toChangeType gets a separate mutable
            // copy, so whatever that call does to the list leaves this snapshot untouched.
            val assignmentDocumentIdsBefore = service.assignmentsMap.keys.toList()
            // Captured before the flag can change at the end of this block, so the snapshot that
            // first fills the map adds nothing to updatesList here.
            val wasObservingAssignmentsBefore = service.observingAssignments
            val changes = service.getLatestChanges(value)
            val updatesList = mutableListOf<ChangedObjectReference<Assignment>>()
            val documentIds = assignmentDocumentIdsBefore.toMutableList()
            changes.forEach { change ->
                try {
                    // A null change type skips the change entirely: the map is untouched and no
                    // entry is recorded.
                    val changeType = service.toChangeType(change, documentIds, true)
                    changeType?.let {
                        val assignment: Assignment? = when (it) {
                            ChangeType.ITEM_ADDED -> {
                                val document = change.document
                                val documentId = document.reference.id
                                val addedAssignment = Assignment(document.data)
                                addedAssignment.documentReference = document.reference
                                addedAssignment.documentReferenceId = document.reference.id
                                // Numeric id is the String hash of the document id widened to
                                // Long, so it stays within Int range.
                                addedAssignment.documentId = document.id.hashCode().toLong()
                                val assignmentDocumentId = addedAssignment.documentReferenceId
                                if (service.observingAssignments) {
                                    Timber.i("FS observeAssignments - onAdded ${addedAssignment.id} stateId: ${addedAssignment.stateId} updated: ${addedAssignment.updated}")
                                }
                                if (service.writeAssignmentLogs) {
                                    Timber.d("${service.LOGS_DATA_TAG} ASSIGNMENTS: assignment added: $addedAssignment")
                                }
                                service.assignmentsMap[assignmentDocumentId] = addedAssignment
                                addedAssignment
                            }
                            ChangeType.ITEM_UPDATED -> {
                                val document = change.document
                                val assignmentDocumentId = document.reference.id
                                val data = document.data
                                // Reuses the cached instance through parseData when one exists,
                                // otherwise builds a new Assignment; the cast at the next step
                                // throws if parseData yields another type, and the catch below
                                // wraps that.
                                val updatedModel = (service.assignmentsMap[assignmentDocumentId]?.parseData(data) as FirestoreModel<*>?) ?: Assignment(data)
                                updatedModel.documentReference = document.reference
                                updatedModel.documentReferenceId = document.reference.id
                                updatedModel.documentId = document.id.hashCode().toLong()
                                val documentId = updatedModel.documentReferenceId
                                val updatedAssignment = updatedModel as Assignment
                                if (service.observingAssignments) {
                                    Timber.i("FS observeAssignments - onUpdated ${updatedAssignment.id} stateId: ${updatedAssignment.stateId} updated: ${updatedAssignment.updated}")
                                }
                                if (service.writeAssignmentLogs) {
                                    Timber.d("${service.LOGS_DATA_TAG} ASSIGNMENTS: assignment updated: $updatedAssignment")
                                }
                                service.assignmentsMap[documentId] = updatedAssignment
                                updatedAssignment
                            }
                            ChangeType.ITEM_REMOVED -> {
                                val assignmentId = change.document.reference.id
                                if (service.observingAssignments) {
                                    Timber.i("FS observeAssignments - onRemoved $assignmentId")
                                }
                                if (service.writeAssignmentLogs) {
                                    Timber.d("${service.LOGS_DATA_TAG} ASSIGNMENTS: assignment removed: $assignmentId")
                                }
                                // remove returns the dropped assignment or null, and the entry
                                // below falls back to the change's document id when it is null.
                                service.assignmentsMap.remove(assignmentId)
                            }
                        }
                        if (wasObservingAssignmentsBefore) {
                            updatesList.add(
                                ChangedObjectReference(
                                    assignment?.documentReferenceId ?: change.document.reference.id,
                                    it,
                                    assignment,
                                    change.document
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Any failure stops the whole coroutine, so the remaining changes and every
                    // publish step below are skipped for this snapshot.
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${change.document.id}", e)
                }
            }
            // Top-level assignments fall under a null key, which gives a null parentAssignment, so
            // their stored parent is cleared.
            val assignmentsByParent = service.assignmentsMap.values.groupBy { it.id_parent }
            assignmentsByParent.forEach { (parentId, assignments) ->
                val parentAssignment = parentId?.let {
                    // Linear search over all cached assignments for each group.
                    service.assignmentsMap.values.find { value -> value.id == parentId }
                }
                val orderedAssignments = assignments.sortedWith(AssignmentIdComparator())
                orderedAssignments.forEach { assignment ->
                    val currentParent = assignment.parentAssignment
                    // A parent that is unchanged under equality triggers no update, so only
                    // changed links produce entries.
                    if (currentParent != parentAssignment) {
                        // A copy is stored, not the live parent object.
                        assignment.parentAssignment = parentAssignment?.copyDataModel()
                        if (service.observingAssignments) {
                            val assignmentDocumenteId = assignment.documentReference.id
                            // Replaces an earlier ITEM_UPDATED entry for the same document so it
                            // appears once with the latest object; an ITEM_ADDED entry is kept, so
                            // a new child whose parent link changes appears twice, as added and
                            // then updated.
                            val index = updatesList.indexOfFirst {
                                it.documentReferenceId == assignmentDocumenteId && it.changeType == ChangeType.ITEM_UPDATED
                            }
                            if (index > -1) {
                                updatesList.removeAt(index)
                            }
                            updatesList.add(
                                ChangedObjectReference(
                                    assignmentDocumenteId,
                                    ChangeType.ITEM_UPDATED,
                                    assignment,
                                    null
                                )
                            )
                        }
                    }
                }
                parentAssignment?.let {
                    // Children are stored in AssignmentIdComparator order.
                    it.subAssignments = orderedAssignments
                    // A parent with children gets an update entry on every snapshot once
                    // observing, whether or not its children changed.
                    if (service.observingAssignments) {
                        val assignmentDocumenteId = it.documentReference.id
                        val index = updatesList.indexOfFirst {
                            it.documentReferenceId == assignmentDocumenteId && it.changeType == ChangeType.ITEM_UPDATED
                        }
                        if (index > -1) {
                            updatesList.removeAt(index)
                        }
                        updatesList.add(
                            ChangedObjectReference(
                                assignmentDocumenteId,
                                ChangeType.ITEM_UPDATED,
                                it,
                                null
                            )
                        )
                    }
                }
            }
            // The full cached list goes out first, then the batch, then each change on its own.
            service.assignmentsObservable.accept(service.assignmentsMap.values.toList())

            service.assignmentBatchChangesRelay.accept(updatesList)

            updatesList.forEach {
                service.assignmentChangedBehaviourRelay.accept(it)
            }


            // URGENT
            val lofoSubFilter = FilterModel.URGENT.subFilterList.first { it.id == 25L }
            service.urgentAssignmentsObservable.accept(
                if (service.hasMenuItem("quick-assignments") == true) {
                    service.assignmentsMap.values.filter {
                        it.isMatchingFilter(FilterModel.URGENT, lofoSubFilter)
                    }
                } else emptyList()
            )


            if (!service.observingAssignments) {
                Timber.i("firestoreService observeAssignments ${service.assignmentsMap.values.map { it.id }}")
            }

            Timber.i("firestoreService observeAssignments - done [size: ${service.assignmentsMap.size}; changes: ${updatesList.size}; duration: ${System.currentTimeMillis() - time} ms]")
            // The flag is set only after publishing, so the first snapshot's batch is always empty
            // and later snapshots record changes.
            if (!service.observingAssignments) {
                service.observingAssignments = true
                withMainContext {
                    service.getLofoCategories()
                }
            }
        }
    }

}
