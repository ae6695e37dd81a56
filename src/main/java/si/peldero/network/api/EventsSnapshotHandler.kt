/*
 * Applies each Firestore query snapshot of events to an in-memory map held by the service, running
 * on the service's event dispatcher. Each document change is classified by service.toChangeType,
 * and the map is then updated by adding, reparsing or removing the event, with a
 * ChangedObjectReference recorded for it. After all changes are handled, the full map contents,
 * the batch of added or updated references, and each of those references on its own are pushed to
 * the service's relays. The first completed pass also starts noticeboard observation on the main
 * context, so noticeboards are only fetched after events.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.Event
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

/**
 * Implements a function type, so an instance can be passed directly as a snapshot callback; it
 * keeps no state of its own, and all data lives in the service.
 */
internal class EventsSnapshotHandler(private val service: FacilityFirestoreService) :
        (QuerySnapshot) -> Unit {
    override fun invoke(snapshot: QuerySnapshot) {
        service.eventObservableDispatcher.launchOn {
            val start = System.currentTimeMillis()

            // The key list is copied before any change is applied, and a mutable copy of it is
            // what toChangeType receives.
            val ids: List<String> = service.eventsMap.keys.toList()
            val changes = service.getLatestChanges(snapshot)
            val changedReferences = ArrayList<ChangedObjectReference<Event>>()
            val idsChanged = ids.toMutableList()

            changes.forEach { change ->
                try {
                    // A null change type skips the change entirely: the map is not updated and no
                    // reference is recorded.
                    val changeType = service.toChangeType(change, idsChanged, true)

                    changeType?.let { type ->
                        var changedObject: Event? = null
                        when (type) {
                            ChangeType.ITEM_ADDED -> {
                                changedObject =
                                        Event(change.document.data).also {
                                            it.documentReference = change.document.reference
                                            it.documentReferenceId = change.document.reference.id
                                            // documentId comes from the String hashCode of the
                                            // Firestore id, so its value stays within Int range
                                            // even though it is stored as a Long.
                                            it.documentId = change.document.id.hashCode().toLong()

                                            service.eventsMap[it.documentReferenceId] = it
                                        }
                            }
                            ChangeType.ITEM_UPDATED -> {
                                // The cached event is reparsed when the id is in the map;
                                // otherwise a fresh Event is built, so an update for an unknown
                                // document ends up stored like an add.
                                changedObject =
                                        service.eventsMap[change.document.reference.id]
                                                ?.parseData(change.document.data)
                                                ?: Event(change.document.data)

                                changedObject =
                                        changedObject.also {
                                            it.documentReference = change.document.reference
                                            it.documentReferenceId = change.document.reference.id
                                            it.documentId = change.document.id.hashCode().toLong()

                                            service.eventsMap[it.documentReferenceId] = it
                                        }
                            }
                            ChangeType.ITEM_REMOVED -> {
                                // Removed changes carry a null object, so the reference below
                                // falls back to the document's own id.
                                changedObject = null
                                service.eventsMap.remove(change.document.reference.id)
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
                    // A failure on any single change aborts the whole batch, so no relay is
                    // updated. The thrown Throwable names the facility and the document id.
                    throw Throwable(
                            "Parsing failed: Facility:${service.facilityId}, documentId: ${change.document.id}",
                            e
                    )
                }
            }

            val onlyAddedOrUpdatedEvents: List<ChangedObjectReference<Event>> =
                    changedReferences.filterNot { it.changeType == ChangeType.ITEM_REMOVED }

            // For example, a map holding 19 events gives false, and one holding 20 gives true.
            service.hasMoreEvents = service.eventsMap.size.toLong() >= 20L
            //update the list observable
            service.eventsListBehaviourRelay.accept(service.eventsMap.values.toList())
            //update the batched changes
            service.eventBatchChangesRelay.accept(onlyAddedOrUpdatedEvents)
            //update one by one
            onlyAddedOrUpdatedEvents.forEach { service.eventChangedBehaviourRelay.accept(it) }

            // The timing covers only this coroutine's processing, not how long the snapshot took
            // to arrive.
            val elapsed = System.currentTimeMillis() - start
            Timber.d("firestoreService observeEvents - done [size: ${service.eventsMap.size}; changes: ${onlyAddedOrUpdatedEvents.size}; duration: $elapsed ms]")

            // The flag is set before switching to the main context, so later snapshots never start
            // noticeboard observation again.
            if (!service.observingEvents) {
                service.observingEvents = true
                withMainContext {
                    //start listening noticeboards after we fetch events.
                    service.observeNoticeboardMessages()
                }
            }
        }
    }
}
