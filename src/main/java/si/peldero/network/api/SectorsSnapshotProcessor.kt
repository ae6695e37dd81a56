/*
 * Applies one Firestore sectors snapshot to the service's cached sector map and publishes the
 * result. Each of the snapshot's latest changes is classified against a copy of the currently
 * known keys, then the matching sector is added, re-parsed or removed in service.sectorsMap.
 * Afterwards the full sector list and the batch of change references go to the service's relays.
 * The first time a snapshot is processed, observingSectors is switched on and space observation is
 * started on the main context.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.Sector
import si.peldero.common.utils.withMainContext

import timber.log.Timber

internal suspend fun processSectorsSnapshot(service: FacilityFirestoreService, snapshot: QuerySnapshot) {
   /* DEBUG */ val start = System.currentTimeMillis()

    // Shared across all changes of this snapshot; the change type resolution may update it
    val existingDocuments = service.sectorsMap.keys.toList().toMutableList()
    // Read before observingSectors is set, so the first snapshot produces no change references;
    // only later snapshots report individual changes.
    val stateChange = service.observingSectors

    val changedDocumentReferences = service.getLatestChanges(snapshot).mapNotNull { diff ->

        try {
            // A null change type skips the diff completely: the map is untouched and no reference
            // is produced.
            val changeType = with(service) { diff.toChangeType(existingDocuments, true) }
                ?: return@mapNotNull null
            val firestoreObject: Sector? = when (changeType) {
                ChangeType.ITEM_ADDED -> {
                    val parsedData = Sector(diff.document.data).apply {
                        documentReference = diff.document.reference
                        documentReferenceId = diff.document.reference.id
                        // The numeric id is the String hash code widened to Long, so it always
                        // stays within Int range.
                        documentId = diff.document.id.hashCode().toLong()
                    }

                    service.sectorsMap[parsedData.documentReferenceId] = parsedData
                    parsedData
                }
                ChangeType.ITEM_UPDATED -> {
                    // An existing entry re-parses itself from the new data; only when the key is
                    // unknown is a fresh Sector built.
                    val parsedData = (service.sectorsMap[diff.document.reference.id]?.parseData(diff.document.data)
                        ?: Sector(diff.document.data)).apply {
                            documentReference = diff.document.reference
                            documentReferenceId = diff.document.reference.id
                            documentId = diff.document.id.hashCode().toLong()
                        }

                    service.sectorsMap[parsedData.documentReferenceId] = parsedData as Sector
                    parsedData
                }
                ChangeType.ITEM_REMOVED -> {
                    // The removed Sector, or null if the key was absent, becomes firestoreObject,
                    // so a removal reference carries the last cached state.
                    service.sectorsMap.remove(diff.document.reference.id)
                }
            }

            if (stateChange) {
                // Falls back to the diff's id when nothing was cached for a removed document.
                val docId = firestoreObject?.documentReferenceId ?: diff.document.reference.id
                ChangedObjectReference(docId, changeType, firestoreObject, diff.document)
            } else {
                null
            }

        } catch (e: Exception) {
            // One failing change aborts the whole snapshot, so neither relay below is updated for
            // it.
            throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${diff.document.id}", e)
        }
    }

    service.sectorListBehaviourRelay.accept(service.sectorsMap.values.toList())
    service.sectorBatchChangesRelay.accept(changedDocumentReferences)

   /* DEBUG */ Timber.i("firestoreService observeSectors - done ${service.sectorsMap.values.map {it.id}}")
   /* DEBUG */ Timber.i("firestoreService observeSectors - done [size: ${service.sectorsMap.size}; changes: ${changedDocumentReferences.size}; duration: ${(System.currentTimeMillis() - start)} ms]")

    // Only the first processed snapshot starts space observation; later snapshots skip this block.
    if (!service.observingSectors) {
        service.observingSectors = true

        withMainContext {
            service.observeSpaces()
        }
    }
}
