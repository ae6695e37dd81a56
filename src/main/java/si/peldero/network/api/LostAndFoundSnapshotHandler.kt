/*
 * Applies Firestore query snapshots of lost-and-found documents to the service's lostAndFoundMap,
 * keyed by document reference id, and publishes the result through the service's relays. Each
 * snapshot runs in a coroutine on lostAndFoundObservableDispatcher. The changes from
 * getLatestChanges are classified by toChangeType, then added, re-parsed or removed in the map.
 * The one-shot path pushes the whole list and then, inside withMainContext, calls
 * observeLostAndFound and observeQuestionnaires, so those calls happen only after the first load
 * has filled the map. The live path pushes the whole list and then one ChangedObjectReference per
 * applied change.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.LoFoModel
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

import timber.log.Timber

/**
 * The instance is itself the snapshot callback and keeps no state of its own; every map and relay
 * it touches belongs to the service.
 */
class LostAndFoundSnapshotHandler(
    private val service: FacilityFirestoreService,
    private val liveChanges: Boolean = false
) : (QuerySnapshot) -> Unit {

    /**
     * The one-shot load (getLostAndFound) and the live listener (observeLostAndFound) share this
     * class; liveChanges picks the live handling.
     */
    override fun invoke(result: QuerySnapshot) {
        if (liveChanges) onLiveChanges(result) else onInitialLoad(result)
    }

    /**
     * Fills the map from the first snapshot and pushes only the full list, with no per-item change
     * events.
     */
    private fun onInitialLoad(result: QuerySnapshot) {
        launchOn(service.lostAndFoundObservableDispatcher) {
            val start = System.currentTimeMillis()

            // ids already known before this snapshot
            val currentLoFoIds = service.lostAndFoundMap.keys.toList()
            val latestChanges = service.getLatestChanges(result)
            // A mutable copy is handed to toChangeType, so whatever it does with the list leaves
            // the map's own key set untouched.
            val newLoFoIds = currentLoFoIds.toMutableList()

            latestChanges.forEach { change ->
                try {
                    // The last argument is true here but false on the live path; a null result
                    // means the change is skipped.
                    when (with(service) { change.toChangeType(newLoFoIds, true) }) {
                        ChangeType.ITEM_ADDED -> {
                            val lofoId = change.document.reference.id
                            val newLofo = LoFoModel(change.document.data)
                            newLofo.documentReference = change.document.reference
                            newLofo.documentReferenceId = change.document.reference.id
                            // documentId is the String hash of the document id widened to Long, so
                            // it stays within Int range; an id "ab" gives 97*31+98 = 3105.
                            newLofo.documentId = change.document.id.hashCode().toLong()
                            service.lostAndFoundMap[newLofo.documentReferenceId] = newLofo
                        }
                        ChangeType.ITEM_UPDATED -> {
                            val lofoId = change.document.reference.id
                            val changedData = change.document.data

                            // An existing entry is re-parsed with the new data, but an id not yet
                            // in the map is parsed into a fresh LoFoModel, so an update for an
                            // unknown id acts like an add.
                            val updatedLofo: FirestoreModel<*> = service.lostAndFoundMap[lofoId]?.parseData(changedData)
                                ?: LoFoModel(changedData)
                            updatedLofo.documentReference = change.document.reference
                            updatedLofo.documentReferenceId = change.document.reference.id
                            updatedLofo.documentId = change.document.id.hashCode().toLong()

                            // If parseData returns something other than a LoFoModel, the cast
                            // throws ClassCastException, which the catch below wraps.
                            service.lostAndFoundMap[updatedLofo.documentReferenceId] = updatedLofo as LoFoModel
                        }
                        ChangeType.ITEM_REMOVED -> {
                            val lofoId = change.document.reference.id

                            // remove returns null when the id was never stored; the result is not
                            // used further.
                            val lofoBeforeRemove = service.lostAndFoundMap.remove(lofoId)
                        }
                        null -> Unit
                    }
                } catch (ex: Exception) {
                    // Rethrowing aborts the loop, so the remaining changes are skipped and neither
                    // the relay push nor the observer calls below run for this snapshot.
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${change.document.id}", ex)
                }
            }

            // A new list of the map's values is pushed, so later map edits do not change the list
            // that observers already hold.
            service.lofoListBehaviourRelay.accept(service.lostAndFoundMap.values.toList())

            Timber.d("firestoreService getLostAndFound - done [size: ${service.lostAndFoundMap.size}; duration: ${System.currentTimeMillis() - start} ms]")

            withMainContext {
                // Reached only after every change applied without error and the list was
                // published.
                service.observeLostAndFound()
                service.observeQuestionnaires(service.facilityId)
            }
        }
    }

    /**
     * Applies a live snapshot and, besides the full list, records each applied change so observers
     * can react per item.
     */
    private fun onLiveChanges(snapshot: QuerySnapshot) {
        service.lostAndFoundObservableDispatcher.launchOn {
            val start = System.currentTimeMillis()

            val ids: List<String> = service.lostAndFoundMap.keys.toList()
            val changes = service.getLatestChanges(snapshot)
            val changedReferences = ArrayList<ChangedObjectReference<LoFoModel>>()
            val idsChanged = ids.toMutableList()

            changes.forEach { change ->
                try {
                    // Same classification as the initial load, called directly rather than as an
                    // extension, with false as the last argument.
                    val changeType = service.toChangeType(change, idsChanged, false)

                    changeType?.let { type ->
                        var changedObject: LoFoModel? = null
                        when (type) {
                            ChangeType.ITEM_ADDED -> {
                                changedObject =
                                        LoFoModel(change.document.data).also {
                                            it.documentReference = change.document.reference
                                            it.documentReferenceId = change.document.reference.id
                                            it.documentId = change.document.id.hashCode().toLong()

                                            service.lostAndFoundMap[it.documentReferenceId] = it
                                        }
                            }
                            ChangeType.ITEM_UPDATED -> {
                                changedObject =
                                        service.lostAndFoundMap[change.document.reference.id]
                                                ?.parseData(change.document.data)
                                                ?: LoFoModel(change.document.data)

                                // also only sets the reference fields and stores the object in the
                                // map; the reassignment keeps the same instance.
                                changedObject =
                                        changedObject.also {
                                            it.documentReference = change.document.reference
                                            it.documentReferenceId = change.document.reference.id
                                            it.documentId = change.document.id.hashCode().toLong()

                                            service.lostAndFoundMap[it.documentReferenceId] = it
                                        }
                            }
                            ChangeType.ITEM_REMOVED -> {
                                // This is null when the id was never stored, and the reference
                                // below then falls back to the raw document reference id.
                                changedObject =
                                        service.lostAndFoundMap.remove(change.document.reference.id)
                            }
                        }

                        // For added and updated objects, documentReferenceId already equals
                        // change.document.reference.id, so the fallback only matters for removals
                        // of unknown ids.
                        changedReferences.add(
                                ChangedObjectReference(
                                        changedObject?.documentReferenceId
                                                ?: change.document.reference.id,
                                        type,
                                        changedObject,
                                        change.document
                                )
                        )
                    }
                } catch (e: Exception) {
                    throw Throwable(
                            "Parsing failed: Facility:${service.facilityId}, documentId: ${change.document.id}",
                            e
                    )
                }
            }

            //update the list observable
            service.lofoListBehaviourRelay.accept(service.lostAndFoundMap.values.toList())
            //update one by one
            changedReferences.forEach { service.lofoChangedBehaviourRelay.accept(it) }

            val elapsed = System.currentTimeMillis() - start
            Timber.d("firestoreService observeLostAndFound - done [size: ${service.lostAndFoundMap.size}; changes: ${changedReferences.size}; duration: $elapsed ms]")
        }
    }
}
