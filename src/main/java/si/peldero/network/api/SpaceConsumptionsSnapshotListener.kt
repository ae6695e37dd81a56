/*
 * Keeps the service's spaceConsumptionsMap in step with Firestore query snapshots, using the same
 * classify-and-apply scheme as the reservation listener but without attribute handling. The
 * one-shot load applies each change as a SpaceConsumption insert, re-parse or removal and emits
 * the whole list on spaceConsumptionsListBehaviourRelay. Only then does it start the live listener
 * and the assignment consumptions load on the main context. Live snapshots are handed whole to
 * processSpaceConsumptionsSnapshot on the same dispatcher.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

import timber.log.Timber

class SpaceConsumptionsSnapshotListener(
    private val service: FacilityFirestoreService,
    private val liveChanges: Boolean = false,
) : (QuerySnapshot) -> Unit {
    /**
     * The one-shot load (getSpaceConsumptions) and the live listener (observeSpaceConsumptions)
     * share this class; liveChanges picks the live handling.
     */
    override fun invoke(querySnapshot: QuerySnapshot) {
        if (liveChanges) onLiveChanges(querySnapshot) else onInitialLoad(querySnapshot)
    }

    private fun onInitialLoad(querySnapshot: QuerySnapshot) {
        service.spaceConsumptionObservableDispatcher.launchOn {
            val start = System.currentTimeMillis()
            val idsAvailableBeforeUpdate = service.spaceConsumptionsMap.keys.toList()
            val latestChanges = service.getLatestChanges(querySnapshot)
            // The keys are copied before any change is applied. toChangeType classifies against
            // this mutable copy, and true marks the one-shot load.
            val remainingIds = idsAvailableBeforeUpdate.toMutableList()
            latestChanges
                .forEach { documentChange ->

                    try {
                        // A null change type leaves the map untouched for this document.
                        when (service.toChangeType(documentChange, remainingIds, true)) {
                            ChangeType.ITEM_ADDED -> {
                                val newObject = SpaceConsumption(documentChange.document.data)

                                newObject.apply {
                                    documentReference = documentChange.document.reference
                                    documentReferenceId = documentChange.document.reference.id
                                    // Same hashed documentId as reservations; the map key below is
                                    // documentReferenceId, not this value.
                                    documentId = documentChange.document.id.hashCode().toLong()

                                }

                                service.spaceConsumptionsMap[newObject.documentReferenceId] = newObject
                            }
                            ChangeType.ITEM_UPDATED -> {
                                // An entry already held is re-parsed through parseData; otherwise
                                // a fresh SpaceConsumption is built, so an update for an unknown
                                // id still lands in the map.
                                val updatedObject: FirestoreModel<*> =
                                    (service.spaceConsumptionsMap[documentChange.document.reference.id]?.parseData(
                                        documentChange.document.data)
                                        ?: SpaceConsumption(documentChange.document.data))

                                updatedObject.apply {
                                    documentReference = documentChange.document.reference
                                    documentReferenceId = documentChange.document.reference.id
                                    documentId = documentChange.document.id.hashCode().toLong()

                                }

                                // Throws if parseData yields another model type, and the catch
                                // wraps that error with the facility and document ids.
                                service.spaceConsumptionsMap[updatedObject.documentReferenceId] = (updatedObject as SpaceConsumption)
                            }
                            ChangeType.ITEM_REMOVED -> {
                                // Removing an id that is not held changes nothing; Unit keeps the
                                // branch types aligned.
                                service.spaceConsumptionsMap.remove(documentChange.document.reference.id)
                                Unit
                            }
                            null -> Unit
                        }
                    } catch (exception: Exception) {
                        // Rethrowing ends the loop, so later changes in this snapshot are not
                        // applied and no list is emitted.
                        throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${documentChange.document.id}",
                            exception)
                    }
                }

            // toList copies the values, so later map edits do not alter the emitted list.
            service.spaceConsumptionsListBehaviourRelay.accept(service.spaceConsumptionsMap.values.toList())

            Timber.d("firestoreService getSpaceConsumptions - done [size: ${service.spaceConsumptionsMap.size}; duration: ${System.currentTimeMillis() - start} ms]")

            // The live listener and the assignment consumptions load start only after the initial
            // map is filled and emitted.
            withMainContext {
                service.observeSpaceConsumptions()
                service.getAssignmentConsumptions()
            }
        }
    }

    /**
     * Listener for spaceConsumptions collection snapshot result -> delegates work to processor
     */
    private fun onLiveChanges(snapshot: QuerySnapshot) {
        // processSpaceConsumptionsSnapshot receives the service and the whole snapshot. It runs on
        // the same dispatcher the one-shot load uses.
        launchOn(service.spaceConsumptionObservableDispatcher) { processSpaceConsumptionsSnapshot(service, snapshot) }
    }
}
