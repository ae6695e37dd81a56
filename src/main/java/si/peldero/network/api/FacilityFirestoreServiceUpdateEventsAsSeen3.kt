/*
 * Fills a Firestore write batch: for each event id it queues an update on that document in the
 * customer's events collection, setting the current user's recipient-seen field to the given time
 * and sync_flag to 2. Nothing is written until the caller commits the batch.
 */
package si.peldero.network.api

import com.google.firebase.Timestamp
import com.google.firebase.firestore.WriteBatch
import si.peldero.common.models.Event

internal class FacilityFirestoreServiceUpdateEventsAsSeen3(
    private val service: FacilityFirestoreService,
    private val eventIds: List<Long>,
    private val seen: Timestamp
) : Function1<WriteBatch, Unit> {
    override fun invoke(receiver: WriteBatch) {
        eventIds.forEach {
            service.customerDocumentReference.collection("events").document(it.toString())
                .let { eventDocRef ->
                    receiver.update(
                        eventDocRef,
                        mapOf(
                            Event.getRecipientSeenField(service.userId) to seen,
                            "sync_flag" to 2
                        )
                    )
                }
        }
    }

}
