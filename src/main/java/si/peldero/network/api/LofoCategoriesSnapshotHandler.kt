/*
 * Mirrors a Firestore query snapshot of lost-and-found category documents into the service's
 * lostAndFoundCategoriesMap. Work runs on collectionGetDispatcher: the latest changes are
 * classified against the ids already held, then each one adds, re-parses or removes a
 * LoFoCategories entry. Once all changes are applied, the full list is pushed to one relay, the
 * count and duration are logged at info level, and getLostAndFound is called on the main context.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.LoFoCategories
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

internal class LofoCategoriesSnapshotHandler(
    internal val service: FacilityFirestoreService
) : Function1<QuerySnapshot, Unit> {
    /**
     * Returns immediately; the map changes land later, on collectionGetDispatcher.
     */
    override fun invoke(snapshot: QuerySnapshot) {
        service.collectionGetDispatcher.launchOn {
            val startedAt = System.currentTimeMillis()
            // These keys are read before any mutation, and the mutable copy on the next lines is
            // what toChangeType receives.
            val docIds =
                service.lostAndFoundCategoriesMap.keys.toList()
            val categoryChanges = service.getLatestChanges(snapshot)

            val itemsToExecute = mutableListOf<LoFoCategories>()

            val facilityDocReferenceIds = docIds.toMutableList()
            categoryChanges.forEach { dc ->
                try {

                    // When toChangeType returns null, the change is ignored.
                    service.toChangeType(dc, facilityDocReferenceIds, true)?.let { changeType ->
                        val model: FirestoreModel<*>?
                        when (changeType) {
                            ChangeType.ITEM_ADDED -> {
                                val doc = dc.document
                                val id = doc.reference.id
                                val data = doc.data

                                model = LoFoCategories(data)
                                model.documentReference = doc.reference
                                model.documentReferenceId = doc.reference.id
                                // The Long id is the hash of the document id string, so collisions
                                // between different ids are possible.
                                model.documentId = doc.id.hashCode().toLong()
                                service.lostAndFoundCategoriesMap[model.documentReferenceId] =
                                    model as LoFoCategories
                            }
                            ChangeType.ITEM_UPDATED -> {
                                val doc = dc.document
                                val docId = doc.reference.id
                                val data = doc.data

                                // If no entry exists for this id, a new LoFoCategories is created
                                // and stored, which gives the same result as an add.
                                model = service.lostAndFoundCategoriesMap[docId]
                                    ?.parseData(data) ?: LoFoCategories(data)
                                model?.let {
                                    it.documentReference = doc.reference
                                    it.documentReferenceId = doc.reference.id
                                    it.documentId = doc.id.hashCode().toLong()
                                    service.lostAndFoundCategoriesMap[it.documentReferenceId] =
                                        it as LoFoCategories
                                }
                            }
                            ChangeType.ITEM_REMOVED -> {
                                // Removing an id the map does not hold leaves the map unchanged.
                                model =
                                    service.lostAndFoundCategoriesMap.remove(dc.document.reference.id)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Throwing here stops the loop; changes already applied remain in the map, and
                    // the relay below is not fed.
                    throw Throwable(
                        "Parsing failed: " +
                                "Facility:${service.facilityId}" +
                                ", documentId: ${dc.document.id}", e
                    )
                }
            }

            // The full list is emitted only after the whole batch has been applied.
            service.lofoCategoriesListBehaviourRelay.accept(service.lostAndFoundCategoriesMap.values.toList())

            Timber.i("firestoreService getLofoCategories - done [size: ${service.lostAndFoundCategoriesMap.size}; duration: ${System.currentTimeMillis() - startedAt} ms]")

            // getLostAndFound runs on the main context only after the relay has received the list.
            withMainContext {
                service.getLostAndFound()
            }
        }
    }
}
