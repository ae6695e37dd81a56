package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.LoFoModel
import si.peldero.common.utils.launchOn
import timber.log.Timber

internal class LostAndFoundSnapshotHandler(private val service: FacilityFirestoreService) :
        (QuerySnapshot) -> Unit {
    override fun invoke(snapshot: QuerySnapshot) {
        // Processing runs on the lost-and-found dispatcher, so the snapshot callback returns at
        // once and the map is only touched from this dispatcher here.
        service.lostAndFoundObservableDispatcher.launchOn {
            val start = System.currentTimeMillis()

            val ids: List<String> = service.lostAndFoundMap.keys.toList()
            val changes = service.getLatestChanges(snapshot)
            val changedReferences = ArrayList<ChangedObjectReference>()
            // Mutable copy of the keys cached before this snapshot is applied; it is passed to
            // toChangeType with false, where the events handler passes true.
            val idsChanged = ids.toMutableList()

            changes.forEach { change ->
                try {
                    val changeType = service.toChangeType(change, idsChanged, false)

                    changeType?.let { type ->
                        var changedObject: LoFoModel? = null
                        when (type) {
                            ChangeType.ITEM_ADDED -> {
                                changedObject =
                                        LoFoModel(change.document.data).also {
                                            it.documentReference = change.document.reference
                                            it.documentReferenceId = change.document.reference.id
                                            it.documentId = change.document.id.hashCode()

                                            service.lostAndFoundMap[it.documentReferenceId] = it
                                        }
                            }
                            ChangeType.ITEM_UPDATED -> {
                                // Reuses the cached model through parseData when the id is known,
                                // and falls back to a new LoFoModel when it is not cached.
                                changedObject =
                                        service.lostAndFoundMap[change.document.reference.id]
                                                ?.parseData(change.document.data)
                                                ?: LoFoModel(change.document.data)

                                changedObject =
                                        changedObject.also {
                                            it.documentReference = change.document.reference
                                            it.documentReferenceId = change.document.reference.id
                                            it.documentId = change.document.id.hashCode()

                                            service.lostAndFoundMap[it.documentReferenceId] = it
                                        }
                            }
                            ChangeType.ITEM_REMOVED -> {
                                // Drops the entry from the map and keeps the removed model so it
                                // is still sent out; this is null if the id was not cached.
                                changedObject =
                                        service.lostAndFoundMap.remove(change.document.reference.id)
                            }
                        }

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
                    // Rethrown as a Throwable carrying the facility and document id; a catch (e:
                    // Exception) further out will not catch it.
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
