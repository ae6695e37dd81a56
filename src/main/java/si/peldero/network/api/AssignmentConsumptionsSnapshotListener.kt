/*
 * Applies a Firestore query snapshot to the service's in-memory map of assignment consumptions,
 * keyed by document reference id, on the service's consumption dispatcher. Each document change is
 * classified by service.toChangeType against the keys held before this batch. Adds build a new
 * item, updates re-parse the stored item or build one, and removes drop the entry. Once all
 * changes are applied, the full list is published a single time, and then each change is published
 * in snapshot order. An exception on any change is rethrown with the facility and document id,
 * which stops the remaining changes and all publishing.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.utils.launchOn
import timber.log.Timber

internal class AssignmentConsumptionsSnapshotListener(private val service: FacilityFirestoreService) : (QuerySnapshot) -> Unit {
    override fun invoke(querySnapshot: QuerySnapshot) {
        service.assignmentConsumptionObservableDispatcher.launchOn {

            val logStart = System.currentTimeMillis()
            // Keys are copied before any change is applied, so classification sees the map as it
            // was before this snapshot.
            val keySet = service.assignmentConsumptionsMap.keys.toList()
            val changesList = service.getLatestChanges(querySnapshot)
            val changedItems: MutableList<ChangedObjectReference<AssignmentConsumption>> = mutableListOf()
            val keySetMutable = keySet.toMutableList()
            changesList.forEach { documentChange ->
                try {
                    // A null result skips the change, so it is neither stored nor published.
                    val changeType = service.toChangeType(documentChange, keySetMutable, false)
                    changeType?.let {
                        var item: AssignmentConsumption? = null
                        when (it) {
                            ChangeType.ITEM_ADDED -> {
                                item = AssignmentConsumption(documentChange.document.data)
                                item.documentReference = documentChange.document.reference
                                item.documentReferenceId = documentChange.document.reference.id
                                // This comes from String.hashCode of the id, so two different ids
                                // can map to the same value.
                                item.documentId = documentChange.document.id.hashCode().toLong()
                                service.assignmentConsumptionsMap[item.documentReferenceId] = item
                            }
                            ChangeType.ITEM_UPDATED -> {
                                //parse existing item data, or create new if one does not exist
                                item = service.assignmentConsumptionsMap[documentChange.document.reference.id]?.parseData(documentChange.document.data)
                                        ?: AssignmentConsumption(documentChange.document.data)
                                item.documentReference = documentChange.document.reference
                                item.documentReferenceId = documentChange.document.reference.id
                                item.documentId = documentChange.document.id.hashCode().toLong()
                                service.assignmentConsumptionsMap[item.documentReferenceId] = item
                            }
                            ChangeType.ITEM_REMOVED -> {
                                // If the key is absent, item stays null and the change record
                                // falls back to the document's reference id.
                                item = service.assignmentConsumptionsMap.remove(documentChange.document.reference.id)
                            }
                        }

                        //add changed items to changedItems list
                        changedItems.add(ChangedObjectReference(item?.documentReferenceId
                                ?: documentChange.document.reference.id, changeType, item, documentChange.document))
                    }
                } catch (e: Exception) {
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${documentChange.document.id}", e)
                }
            }

            // The list is published before the per-item changes, so list subscribers see the whole
            // batch at once.
            service.assignmentConsumptionsListBehaviourRelay.accept(service.assignmentConsumptionsMap.values.toList())

            // publishes each changed item
            for (changedItem in changedItems) {
                service.assignmentConsumptionChangedBehaviorRelay.accept(changedItem)
            }

            val logStop = System.currentTimeMillis()
            // Duration covers parsing, map updates and publishing.
            Timber.d("firestoreService observeAssignmentConsumptions - done [size: ${service.assignmentConsumptionsMap.size}; changes: ${changedItems.size}; duration: ${logStop - logStart} ms]")
        }
    }
}
