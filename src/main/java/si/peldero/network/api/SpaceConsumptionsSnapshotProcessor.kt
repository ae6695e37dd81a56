/*
 * Applies one Firestore space-consumption snapshot to the service's cached consumption map,
 * following the same add, update and remove steps as the sectors processor. Unlike sectors, every
 * resolved change yields a ChangedObjectReference regardless of any observing flag. Each reference
 * is pushed to the change relay one at a time after the full list has been published. No further
 * observation is started here.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.SpaceConsumption

import timber.log.Timber

internal suspend fun processSpaceConsumptionsSnapshot(service: FacilityFirestoreService, snapshot: QuerySnapshot) {
   /* DEBUG */ val start = System.currentTimeMillis()

    // Shared across all changes of this snapshot; the change type resolution may update it
    val existingDocuments = service.spaceConsumptionsMap.keys.toList().toMutableList()
    val changedDocumentReferences = service.getLatestChanges(snapshot)
        .mapNotNull { diff ->
            try {
                // Passes false where the sectors processor passes true. A null result drops the
                // diff without touching the map.
                val changeType = with(service) { diff.toChangeType(existingDocuments, false) }
                    ?: return@mapNotNull null

                val firestoreObject: SpaceConsumption? = when (changeType) {
                    ChangeType.ITEM_ADDED -> {
                        val parsedData = SpaceConsumption(diff.document.data).apply {
                            documentReference = diff.document.reference
                            documentReferenceId = diff.document.reference.id
                            documentId = diff.document.id.hashCode().toLong()
                        }

                        service.spaceConsumptionsMap[parsedData.documentReferenceId] = parsedData
                        parsedData
                    }
                    ChangeType.ITEM_UPDATED -> {
                        // The cached instance is re-parsed when present, otherwise a new
                        // SpaceConsumption is built from the raw data.
                        val parsedData = (service.spaceConsumptionsMap[diff.document.reference.id]?.parseData(diff.document.data)
                            ?: SpaceConsumption(diff.document.data)).apply {
                                documentReference = diff.document.reference
                                documentReferenceId = diff.document.reference.id
                                documentId = diff.document.id.hashCode().toLong()
                            }

                        service.spaceConsumptionsMap[parsedData.documentReferenceId] = parsedData as SpaceConsumption
                        parsedData
                    }
                    ChangeType.ITEM_REMOVED -> {
                        // Yields the removed value, or null when the key was not cached.
                        service.spaceConsumptionsMap.remove(diff.document.reference.id)
                    }
                }

                // The diff's own id is used when there is no object, such as a removal of an
                // unknown key.
                val docId = firestoreObject?.documentReferenceId ?: diff.document.reference.id
                ChangedObjectReference(docId, changeType, firestoreObject, diff.document)

            } catch (e: Exception) {
                // Any failure aborts the whole snapshot before either relay is fed.
                throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${diff.document.id}", e)
            }
        }

    // The whole map is published after all changes are applied, not just the changed entries.
    service.spaceConsumptionsListBehaviourRelay.accept(service.spaceConsumptionsMap.values.toList())

    // References are emitted one at a time in change order, so a subscriber sees each change
    // separately rather than as one batch.
    changedDocumentReferences.forEach { service.spaceConsumptionChangedBehaviorRelay.accept(it) }
   /* DEBUG */ Timber.d("firestoreService observeSpaceConsumptions - done [size: ${service.spaceConsumptionsMap.size}; changes: ${changedDocumentReferences.size}; duration: ${(System.currentTimeMillis() - start)} ms]")
}
