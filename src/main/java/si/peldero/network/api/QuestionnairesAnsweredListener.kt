/*
 * Keeps the service's answered-questionnaire cache in step with a Firestore query, and runs each
 * snapshot on the service's questionnaire dispatcher. Each document change is classified by
 * `toChangeType`. Adds build a new object. Updates re-parse the cached object, or build a new one
 * if none is cached. Removes drop the entry. The map is keyed by document reference id, and the
 * service owns both it and the relay. After all changes are applied, the whole cache is published
 * to the relay. Then the questionnaire and addon-item observers are called on the main context
 * with `facilityId`.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

internal class QuestionnairesAnsweredListener(
    private val service: FacilityFirestoreService,
    private val facilityId: Long
) : Function1<QuerySnapshot, Unit> {

    override fun invoke(value: QuerySnapshot) {
        launchOn(service.questionnairesAnsweredObservableDispatcher) {
            val startTime = System.currentTimeMillis()

            // The keys are copied before any change is applied, and the mutable copy is what
            // `toChangeType` receives alongside each change.
            val currentData = service.questionnairesAnsweredMap.keys.toList()
            val newChanges = service.getLatestChanges(value)

            val allData = currentData.toMutableList()

            newChanges.forEach { documentChange ->
                try {
                    // A null result means the change is skipped without touching the map.
                    val changeType = service.toChangeType(documentChange, allData, true)
                    changeType?.also {
                        when (it) {
                            ChangeType.ITEM_ADDED -> {
                                val data = documentChange.document.data
                                @Suppress("UNCHECKED_CAST")
                                val dataObject =
                                    QuestionnairesAnswered(data)
                                dataObject.also {
                                    it.documentReference = documentChange.document.reference
                                    it.documentReferenceId = documentChange.document.reference.id
                                    // `documentId` is only a hash of the id string, so it can
                                    // collide; the map key uses the full reference id instead.
                                    it.documentId = documentChange.document.id.hashCode().toLong()
                                }
                                service.questionnairesAnsweredMap[dataObject.documentReferenceId] = dataObject
                            }
                            ChangeType.ITEM_UPDATED -> {
                                val data = documentChange.document.data
                                @Suppress("UNCHECKED_CAST")
                                val dataObject =
                                    (service.questionnairesAnsweredMap[documentChange.document.reference.id]?.parseData(
                                        data
                                    ) ?: QuestionnairesAnswered(data)) as QuestionnairesAnswered
                                dataObject.also {
                                    it.documentReference = documentChange.document.reference
                                    it.documentReferenceId = documentChange.document.reference.id
                                    it.documentId = documentChange.document.id.hashCode().toLong()
                                }
                                service.questionnairesAnsweredMap[dataObject.documentReferenceId] = dataObject
                            }
                            ChangeType.ITEM_REMOVED -> {
                                service.questionnairesAnsweredMap.remove(documentChange.document.reference.id)
                            }
                        }
                    }
                } catch (exception: Exception) {
                    // Any failure ends the whole snapshot with the facility and document id in the
                    // message. Later changes are not applied and the relay is not updated.
                    throw Throwable(
                        "Parsing failed: Facility:${service.facilityId}, documentId: ${documentChange.document.id}",
                        exception
                    )
                }
            }
            // Subscribers always get the full cached list, copied, not just the changed items.
            service.questionnairesAnsweredBehaviourRelay.accept(service.questionnairesAnsweredMap.values.toList())

            val duration = System.currentTimeMillis() - startTime
            Timber.d("firestoreService getQuestionnairesAnswered - done [size: ${service.questionnairesAnsweredMap.size}; duration: $duration ms]")

            // These observer calls run after every snapshot, not only the first.
            withMainContext {
                service.observeQuestionnairesAnswered(facilityId)
                service.observeAddonItems(facilityId)
            }
        }
    }
}
