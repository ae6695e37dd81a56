/*
 * Merges a query snapshot of assignment consumptions into the service's map, which is keyed by
 * document reference id. The merge runs on the service's consumption dispatcher. The service
 * classifies each document change, which is then added as a new model, reparsed into the existing
 * model, or removed. The whole map is then published through the list relay. After that, on the
 * main context, the service starts observing consumptions and the initial load is flagged as done.
 */
package si.peldero.network.api

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.FirestoreModel
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

import timber.log.Timber

internal class AssignmentConsumptionsCompleteListener(private val service: FacilityFirestoreService) : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(snapshots: Task<QuerySnapshot>) {
        launchOn(service.assignmentConsumptionObservableDispatcher) {
            val startMillis = System.currentTimeMillis()
            // A failed or cancelled query, or a null result, skips the merge, but the current map is
            // still published and the initial load still flagged.
            (if (snapshots.isSuccessful) snapshots.result else null)?.let {
                val loadedIds = service.assignmentConsumptionsMap.keys.toList()
                // The changes merged here are the DocumentChange collection that the service picks
                // from this snapshot.
                val fastSnapshots = service.getLatestChanges(it)
                val updatedIds = arrayListOf<String>()
                // Starts as a copy of the ids loaded before this merge and is handed to
                // toChangeType with each change.
                val obsoleteIds = loadedIds.toMutableList()
                // Merge results in single HashMap.
                fastSnapshots.forEach { dc: DocumentChange ->
                    try {
                        // A null change type leaves the map untouched for that change.
                        when (with(service) { dc.toChangeType(obsoleteIds, true) }) {
                            ChangeType.ITEM_ADDED -> {
                                with(dc.document) {
                                    val consumption = AssignmentConsumption(data)
                                    consumption.documentReference = reference
                                    consumption.documentReferenceId = reference.id
                                    // Stores the hash of the document id widened to Long, so
                                    // different ids with equal hashes get the same value; the map
                                    // itself is keyed by reference id.
                                    consumption.documentId = id.hashCode().toLong()
                                    service.assignmentConsumptionsMap[consumption.documentReferenceId] = consumption
                                }
                            }
                            ChangeType.ITEM_UPDATED -> {
                                with(dc.document) {
                                    // Reuse the already loaded model when present, otherwise build a new one
                                    val model: FirestoreModel<*> = service.assignmentConsumptionsMap[reference.id]?.parseData(data)
                                            ?: AssignmentConsumption(data)
                                    // The reference fields are set again even on a reused model,
                                    // as in the added case.
                                    model.documentReference = reference
                                    model.documentReferenceId = reference.id
                                    model.documentId = id.hashCode().toLong()
                                    // The cast holds for a newly built AssignmentConsumption; for
                                    // a reused model it depends on parseData returning that type.
                                    service.assignmentConsumptionsMap[model.documentReferenceId] = model as AssignmentConsumption
                                }
                            }
                            ChangeType.ITEM_REMOVED -> {
                                with(dc.document) {
                                    // Removing an id that is not in the map leaves the map
                                    // unchanged.
                                    service.assignmentConsumptionsMap.remove(reference.id)
                                }
                            }
                            null -> Unit
                        }
                    } catch (e: Exception) {
                        // The rethrow stops the remaining changes and leaves the block, so the
                        // relay is not updated and the initial load is not flagged.
                        throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${dc.document.id}", e)
                    }
                }
            }
            // Notify the Observer
            service.assignmentConsumptionsListBehaviourRelay.accept(service.assignmentConsumptionsMap.values.toList())
            Timber.d("firestoreService getAssignmentConsumptions - done [" +
                    "size: ${service.assignmentConsumptionsMap.size}; " +
                    "duration: ${System.currentTimeMillis() - startMillis} ms]")

            // Measured from service.startTime, so it covers the whole loading run, not only this
            // merge.
            Timber.d("firestoreService loading complete - duration: ${System.currentTimeMillis() - service.startTime} ms]")
            // Observation starts only after the snapshot has been published, and both calls run on
            // the main context.
            withMainContext {
                service.observeAssignmentConsumptions(service.facilityId)
                service.initialLoadRelay.accept(true)
            }
        }

    }
}
