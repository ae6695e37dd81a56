/*
 * Handles one page of event query results for the service's paged event loading. On
 * eventObservableDispatcher it classifies each change with toChangeType, updates eventsMap keyed
 * by document reference id, and records a ChangedObjectReference for each applied change. It then
 * clears loadingEvents, sets hasMoreEvents from the number of recorded changes, and publishes the
 * full event list, the batch of changes and then each change on its own. lastEventId is used only
 * in the log line.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.Event
import si.peldero.common.models.FirestoreModel
import si.peldero.common.utils.launchOn

import timber.log.Timber

class NextEventsSnapshotHandler(
    private val service: FacilityFirestoreService,
    private val lastEventId: Long
) : (QuerySnapshot) -> Unit {

    override fun invoke(result: QuerySnapshot) {
        launchOn(service.eventObservableDispatcher) {
            val start = System.currentTimeMillis()

            // ids already known before this snapshot
            val currentEventIds = service.eventsMap.keys.toList()
            val latestEventChanges = service.getLatestChanges(result)
            val changedEvents = arrayListOf<ChangedObjectReference<Event>>()
            // A mutable copy goes to toChangeType, so whatever it does with the list leaves
            // eventsMap's own keys untouched.
            val newEventIds = currentEventIds.toMutableList()

            latestEventChanges.forEach { change ->
                try {
                    val changedObjectReference: ChangedObjectReference<Event>
                    // A null classification skips the change, and that change does not count
                    // toward the page size checked below.
                    when (with(service) { change.toChangeType(newEventIds, true) }) {
                        ChangeType.ITEM_ADDED -> {
                            val eventId = change.document.reference.id
                            val newEvent = Event(change.document.data)
                            newEvent.documentReference = change.document.reference
                            newEvent.documentReferenceId = change.document.reference.id
                            // The String hash is widened to Long, so it stays within Int range; an
                            // id "a" gives 97.
                            newEvent.documentId = change.document.id.hashCode().toLong()
                            service.eventsMap[newEvent.documentReferenceId] = newEvent
                            changedObjectReference = ChangedObjectReference(
                                newEvent.documentReferenceId,
                                ChangeType.ITEM_ADDED,
                                newEvent,
                                change.document
                            )
                            changedEvents.add(changedObjectReference)
                        }
                        ChangeType.ITEM_UPDATED -> {
                            val eventId = change.document.reference.id
                            val changedData = change.document.data

                            // An id not yet in the map is parsed into a new Event, so an update
                            // can introduce an event the map never held.
                            val updatedEvent: FirestoreModel<*> = service.eventsMap[eventId]?.parseData(changedData)
                                ?: Event(changedData)
                            updatedEvent.documentReference = change.document.reference
                            updatedEvent.documentReferenceId = change.document.reference.id
                            updatedEvent.documentId = change.document.id.hashCode().toLong()

                            // If parseData yields another type, the cast throws
                            // ClassCastException, which the catch below wraps.
                            service.eventsMap[updatedEvent.documentReferenceId] = updatedEvent as Event

                            changedObjectReference = ChangedObjectReference(
                                updatedEvent.documentReferenceId,
                                ChangeType.ITEM_UPDATED,
                                updatedEvent,
                                change.document
                            )
                            changedEvents.add(changedObjectReference)
                        }
                        ChangeType.ITEM_REMOVED -> {
                            val eventId = change.document.reference.id

                            val eventBeforeRemove = service.eventsMap.remove(eventId)

                            // If the id was never in the map, eventBeforeRemove is null and the
                            // reference carries the raw id with no object.
                            changedObjectReference = ChangedObjectReference(
                                eventBeforeRemove?.documentReferenceId ?: eventId,
                                ChangeType.ITEM_REMOVED,
                                eventBeforeRemove,
                                change.document
                            )
                            changedEvents.add(changedObjectReference)
                        }
                        null -> Unit
                    }
                } catch (ex: Exception) {
                    // Rethrowing aborts the remaining changes; loadingEvents keeps its value and
                    // nothing is published for this page.
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${change.document.id}", ex)
                }
            }

            // Removals count toward the 20 as well: 18 adds and 2 removals set hasMoreEvents true,
            // while 19 applied changes set it false.
            service.loadingEvents = false
            // a full page of 20 changes means more events may follow
            service.hasMoreEvents = changedEvents.size == 20

            // push NEW/UPDATED/REMOVED Event[] for observers
            service.eventsListBehaviourRelay.accept(service.eventsMap.values.toList())
            // push changed events for observers
            service.eventBatchChangesRelay.accept(changedEvents)
            // publish individual events so user can get updates on event id
            changedEvents.forEach { service.eventChangedBehaviourRelay.accept(it) }

            Timber.d("firestoreService getNextEvents [lastEventId: $lastEventId] - done [size: ${service.eventsMap.size}; changes: ${changedEvents.size}; duration: ${System.currentTimeMillis() - start} ms]")
        }
    }
}
