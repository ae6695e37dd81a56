package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.LoFoModel
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

import timber.log.Timber

/**
 * Applies each Firestore snapshot to service.lostAndFoundMap on the lost-and-found dispatcher,
 * then publishes the whole map as one list.
 */
class LostAndFoundSnapshotHandler(private val service: FacilityFirestoreService) : (QuerySnapshot) -> Unit {

    override fun invoke(result: QuerySnapshot) {
        launchOn(service.lostAndFoundObservableDispatcher) {
            val start = System.currentTimeMillis()

            // ids already known before this snapshot
            val currentLoFoIds = service.lostAndFoundMap.keys.toList()
            val latestChanges = service.getLatestChanges(result)
            // A separate mutable copy, so the list handed to toChangeType is not the map's own key
            // set.
            val newLoFoIds = currentLoFoIds.toMutableList()

            latestChanges.forEach { change ->
                try {
                    when (with(service) { change.toChangeType(newLoFoIds, true) }) {
                        ChangeType.ITEM_ADDED -> {
                            val lofoId = change.document.reference.id
                            val newLofo = LoFoModel(change.document.data)
                            newLofo.documentReference = change.document.reference
                            newLofo.documentReferenceId = change.document.reference.id
                            newLofo.documentId = change.document.id.hashCode()
                            service.lostAndFoundMap[newLofo.documentReferenceId] = newLofo
                        }
                        ChangeType.ITEM_UPDATED -> {
                            val lofoId = change.document.reference.id
                            val changedData = change.document.data

                            val updatedLofo: FirestoreModel = service.lostAndFoundMap[lofoId]?.parseData(changedData)
                                ?: LoFoModel(changedData)
                            updatedLofo.documentReference = change.document.reference
                            updatedLofo.documentReferenceId = change.document.reference.id
                            updatedLofo.documentId = change.document.id.hashCode()

                            // The cast throws if parseData returned another model type, and the
                            // catch below wraps that failure.
                            service.lostAndFoundMap[updatedLofo.documentReferenceId] = updatedLofo as LoFoModel
                        }
                        ChangeType.ITEM_REMOVED -> {
                            val lofoId = change.document.reference.id

                            val lofoBeforeRemove = service.lostAndFoundMap.remove(lofoId)
                        }
                        null -> Unit
                    }
                } catch (ex: Exception) {
                    // One bad document ends the loop, so later changes are skipped and the list is
                    // not published for this snapshot.
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${change.document.id}", ex)
                }
            }

            service.lofoListBehaviourRelay.accept(service.lostAndFoundMap.values.toList())

            Timber.d("firestoreService getLostAndFound - done [size: ${service.lostAndFoundMap.size}; duration: ${System.currentTimeMillis() - start} ms]")

            // Reached only after the list is published, so both observe calls run on the main
            // context after every successful snapshot.
            withMainContext {
                service.observeLostAndFound()
                service.observeQuestionnaires(service.facilityId)
            }
        }
    }
}
