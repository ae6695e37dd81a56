/*
 * Mirrors a Firestore query snapshot of facility documents into the service's facilitiesMap and
 * publishes the result. Each call launches work on the service's dispatcher, takes the latest
 * document changes from the service, and classifies each one against the ids already held.
 * Depending on the change type, it adds, re-parses or removes the matching Facility. Only after
 * every change is applied does it push the full list to one relay and then each change record to
 * another. It then logs the count and duration and calls getRealm on the main context.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.Facility
import si.peldero.common.models.FirestoreModel
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

internal class FacilitiesSnapshotHandler(
    internal val service: FacilityFirestoreService
) : Function1<QuerySnapshot, Unit> {
    /**
     * Returns at once; the map is updated later, inside the coroutine on
     * defaultUserObservableDispatcher.
     */
    override fun invoke(snapshot: QuerySnapshot) {
        service.defaultUserObservableDispatcher.launchOn {
            val startedAt = System.currentTimeMillis()
            // The key list is captured before any change is applied, and its mutable copy is what
            // toChangeType receives as the known ids.
            val facilityDocReferenceIds =
                service.facilitiesMap.keys.toList()
            val facilityChanges = service.getLatestChanges(snapshot)

            val itemsToExecute = mutableListOf<ChangedObjectReference<Facility>>()

            val docIds = facilityDocReferenceIds.toMutableList()
            facilityChanges.forEach { dc ->
                try {
                    // A null change type skips the change, so no record is emitted for it.
                    service.toChangeType(dc, docIds, true)?.let { changeType ->
                        val model: Facility?
                        when (changeType) {
                            ChangeType.ITEM_ADDED -> {
                                val doc = dc.document
                                val id = doc.reference.id
                                val data = doc.data

                                model = Facility(data)
                                model.documentReference = doc.reference
                                model.documentReferenceId = doc.reference.id
                                // The Long id is the hash of the Firestore id string, so two
                                // distinct ids can share a value.
                                model.documentId = doc.id.hashCode().toLong()
                                service.facilitiesMap[model.documentReferenceId] =
                                    model
                            }
                            ChangeType.ITEM_UPDATED -> {
                                val doc = dc.document
                                val docId = doc.reference.id
                                val data = doc.data

                                // An update for an id not yet held builds a fresh Facility, so it
                                // ends up stored just as an add would.
                                model = service.facilitiesMap[docId]
                                    ?.parseData(data) ?: Facility(data)
                                model?.let {
                                    it.documentReference = doc.reference
                                    it.documentReferenceId = doc.reference.id
                                    it.documentId = doc.id.hashCode().toLong()
                                    service.facilitiesMap[it.documentReferenceId] =
                                        it as Facility
                                }
                            }
                            ChangeType.ITEM_REMOVED -> {
                                // Removing an id that is not in the map yields null, and the
                                // record then falls back to the document's reference id.
                                model = service.facilitiesMap.remove(dc.document.reference.id)
                            }
                        }
                        itemsToExecute.add(
                            ChangedObjectReference(
                                model?.documentReferenceId
                                    ?: dc.document.reference.id,
                                changeType,
                                model,
                                dc.document
                            )
                        )
                    }
                } catch (e: Exception) {
                    // Any exception aborts the remaining changes; those already applied stay in
                    // the map, and neither relay is fed.
                    throw Throwable(
                        "Parsing failed: " +
                                "Facility:${service.facilityId}" +
                                ", documentId: ${dc.document.id}", e
                    )
                }
            }

            // The full list goes out before the per-change records, so change subscribers can read
            // an already updated list.
            service.facilityListBehaviorRelay.accept(service.facilitiesMap.values.toList())

            itemsToExecute.forEach { item ->
                service.facilityChangedBehaviourRelay.accept(item)
            }

            Timber.d("firestoreService getFacilities - done [size: ${service.facilitiesMap.size}; duration: ${System.currentTimeMillis() - startedAt} ms]")

            withMainContext {
                service.getRealm()
            }
        }
    }
}
