/*
 * Keeps a cache of answered questionnaires in the service's map in sync with Firestore query
 * snapshots and publishes the result. Each snapshot is processed on the service's questionnaire
 * dispatcher. Each latest change is classified and applied to the map, and a change record is
 * collected for it. After the loop, the full cached list and then the batch of change records are
 * pushed to the service's two relays. A failure on any document aborts the remaining work for that
 * snapshot.
 */
package si.peldero.network.api

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.utils.launchOn
import timber.log.Timber

internal class QuestionnairesAnsweredSnapshotListener(private val service: FacilityFirestoreService) :
    Function1<QuerySnapshot, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(snapshot: QuerySnapshot) {
        launchOn(service.questionnairesAnsweredObservableDispatcher) {
            val time = System.currentTimeMillis()
            // The keys are copied into a new list, so the classification gets a list that is
            // separate from the map edits made later in this loop.
            val keyCache = service.questionnairesAnsweredMap.keys.toMutableList()
            val latestChanges = service.getLatestChanges(snapshot)

            val changes = arrayListOf<ChangedObjectReference<QuestionnairesAnswered>>()

            for (change: DocumentChange in latestChanges) {
                try {
                    // A null change type skips the document entirely, so it is neither stored in
                    // the map nor reported in the change batch.
                    val changeType = with(service) { change.toChangeType(keyCache, false) } ?: continue
                    var item: QuestionnairesAnswered? = null

                    when (changeType) {
                        ChangeType.ITEM_ADDED -> {
                            item =
                                    QuestionnairesAnswered(change.document.data).apply {
                                        documentReference = change.document.reference
                                        documentReferenceId = change.document.reference.id
                                        // The String hash is a 32-bit Int widened to Long, so this
                                        // id stays within the Int range.
                                        documentId = change.document.id.hashCode().toLong()
                                    }

                            service.questionnairesAnsweredMap[item.documentReferenceId] = (item as QuestionnairesAnswered)
                        }
                        ChangeType.ITEM_UPDATED -> {
                            // A cached instance is updated through parseData, and a fresh object
                            // is built only when no entry exists for this reference id.
                            item = service.questionnairesAnsweredMap[change.document.reference.id]?.parseData(change.document.data)
                                    ?: QuestionnairesAnswered(change.document.data)

                            item.apply {
                                documentReference = change.document.reference
                                documentReferenceId = change.document.reference.id
                                documentId = change.document.id.hashCode().toLong()
                            }

                            service.questionnairesAnsweredMap[item.documentReferenceId] = (item as QuestionnairesAnswered)
                        }
                        ChangeType.ITEM_REMOVED -> {
                            // Removing an id that is not cached yields a null item; the record
                            // below then falls back to the document's own reference id.
                            item = service.questionnairesAnsweredMap.remove(change.document.reference.id)
                        }
                    }


                    changes.add(ChangedObjectReference(
                            item?.documentReferenceId
                                    ?: change.document.reference.id,
                            changeType,
                            item,
                            change.document
                    ))

                } catch (ex: Exception) {
                    // Rethrowing stops the loop, so neither relay receives anything for this
                    // snapshot.
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${change.document.id}", ex)
                }
            }

            // Subscribers get the complete list first and then the changes that produced it.
            service.questionnairesAnsweredBehaviourRelay.accept(service.questionnairesAnsweredMap.values.toList())
            service.questionnaireAnsweredBatchChangesRelay.accept(changes)
            Timber.d("firestoreService observeQuestionnairesAnswered - done [size: ${service.questionnairesAnsweredMap.size}; changes: ${changes.size}; duration: ${System.currentTimeMillis() - time} ms]")
        }
    }
}
