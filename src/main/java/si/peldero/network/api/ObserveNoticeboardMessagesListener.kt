/*
 * Keeps the service's cached noticeboard events in step with Firestore query snapshots. Each
 * snapshot is handled in a coroutine on the service's noticeboard dispatcher. Its latest changes
 * are classified, then each one adds, updates or removes an entry in the shared map keyed by
 * document reference id. After the batch, the full list and the collected change entries go to the
 * service's two relays. The first completed pass sets the observing flag and starts sector
 * observation.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.Event
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

internal class ObserveNoticeboardMessagesListener(
    private val service: FacilityFirestoreService
) : (QuerySnapshot) -> Unit {

	override fun invoke(value: QuerySnapshot) {
		launchOn(service.noticeboardMessageObservableDispatcher) {
			val start = System.currentTimeMillis()
			val currentSectorIds =
				service.noticeboardMessagesMap.keys.toList()

			// Read before any change is applied, so the first snapshot collects no change entries
			// and publishes only the full list.
			val wasObserving = service.observingBillboardMessages
			val changedEvents =
				service.getLatestChanges(value).toMutableList()
			val instances = ArrayList<ChangedObjectReference<Event>>()

			// A mutable copy of the known ids that toChangeType uses to classify each change; a
			// null result skips the change.
			val currentIds = currentSectorIds.toMutableList()
			changedEvents.forEach { change ->
				try {
					val changeType = service.toChangeType(change, currentIds, true)
					if (changeType != null) {
						val newData =
							when (changeType) {
								ChangeType.ITEM_ADDED   -> {
									val data = change.document.data
									val event = Event(data).apply {
										documentReference = change.document.reference
										documentReferenceId =
											change.document.reference.id
										// The string id's Int hashCode widened to Long, so a
										// negative hash stays negative.
										documentId =
											change.document.id.hashCode().toLong()
									}
									service.noticeboardMessagesMap[event.documentReferenceId] =
										event
									event
								}
								ChangeType.ITEM_UPDATED -> {
									val data = change.document.data
									// A cached event is re-parsed through parseData and cast back
									// to Event; with no cached entry a new Event is built.
									val event =
										(service.noticeboardMessagesMap[change.document.reference.id]
											?.parseData(data) as Event?
											?: Event(data)).apply {
												documentReference =
													change.document.reference
												documentReferenceId =
													change.document.reference.id
												documentId =
													change.document.id.hashCode().toLong()
											}
									service.noticeboardMessagesMap[event.documentReferenceId] =
										event
									event
								}
								// remove yields the dropped event or null, and a null newData
								// makes the change entry fall back to the reference id.
								ChangeType.ITEM_REMOVED -> {
									service.noticeboardMessagesMap.remove(
										change.document.reference.id
									)
								}
							}
						if (wasObserving) {
							instances.add(
								ChangedObjectReference(
									newData?.documentReferenceId ?: change.document.reference.id,
									changeType, newData, change.document
								)
							)
						}
					}
				} catch (e: Exception) {
					// One failed change stops the remaining changes and both relay updates for
					// this snapshot, and carries the facility and document id.
					throw Throwable(
						"Parsing failed: Facility:${service.facilityId}, documentId: ${change.document.id}",
						e
					)
				}
			}
			service.noticeboardMessagesListBehaviourRelay.accept(
				service.noticeboardMessagesMap.values.toList()
			)
			service.noticeboardMessageBatchChangesRelay.accept(instances)

			Timber.d(
				"firestoreService observeNoticeboardMessages - done " +
						"[size: ${service.noticeboardMessagesMap.size}; changes: ${instances.size};" +
						" duration: ${System.currentTimeMillis() - start} ms]"
			)
			// The flag only turns true here, so sector observation starts once, after the first
			// full pass.
			if (!service.observingBillboardMessages) {
				service.observingBillboardMessages = true
				withMainContext { service.observeSectors() }
			}
		}
	}
}
