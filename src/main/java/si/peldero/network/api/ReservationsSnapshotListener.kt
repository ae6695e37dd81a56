/*
 * Keeps the facility service's reservationsMap in step with Firestore query snapshots and
 * publishes the result. The service turns each snapshot into document changes, toChangeType
 * classifies each one against the keys already held, and the change is applied as a Reservation
 * insert, re-parse or removal inside a coroutine on reservationObservableDispatcher. The one-shot
 * load emits the whole list once, and only then starts the live listener and the assignment codes
 * load on the main context. Live snapshots also emit the whole list, then relay one
 * ChangedObjectReference per applied change so subscribers can react to single items.
 */
package si.peldero.network.api

import android.annotation.SuppressLint
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.Reservation
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

import timber.log.Timber

/**
 * Implements the function type (QuerySnapshot) -> Unit, so an instance can be passed wherever a
 * snapshot callback is expected. liveChanges defaults to false, the one-shot mode. Both modes read
 * and write the same service maps.
 */
internal class ReservationsSnapshotListener(
    private val service: FacilityFirestoreService,
    private val liveChanges: Boolean = false,
) : (QuerySnapshot) -> Unit {
    /**
     * The one-shot load (getReservations) and the live listener (observeReservations) share this
     * class; liveChanges picks the live handling.
     */
    override fun invoke(querySnapshot: QuerySnapshot) {
        if (liveChanges) onLiveChanges(querySnapshot) else onInitialLoad(querySnapshot)
    }

    private fun onInitialLoad(querySnapshot: QuerySnapshot) {
        service.reservationObservableDispatcher.launchOn {
            val start = System.currentTimeMillis()
            // The key list is copied before any change is applied, so toChangeType classifies
            // against the map as it stood, not as this loop edits it.
            val idsAvailableBeforeUpdate = service.reservationsMap.keys.toList()
            val latestChanges = service.getLatestChanges(querySnapshot)
            val pendingReservations: ArrayList<FirestoreModel<*>?> = arrayListOf()
            // toChangeType gets its own mutable copy; the map's live key set is never passed to
            // it.
            val remainingIds = idsAvailableBeforeUpdate.toMutableList()

            latestChanges
                .forEach { documentChange ->

                    try {
                        // true marks the one-shot load (the live path passes false). A null result
                        // leaves the map as it was for this document.
                        when (service.toChangeType(documentChange, remainingIds, true)) {
                            ChangeType.ITEM_ADDED -> {
                                val newObject = Reservation(documentChange.document.data)

                                newObject.apply {
                                    documentReference = documentChange.document.reference
                                    documentReferenceId = documentChange.document.reference.id
                                    // documentId is the 32-bit String hash of the id widened to
                                    // Long, e.g. id "abc" gives 96354. Different ids can share a
                                    // value, which is why the map is keyed by documentReferenceId
                                    // instead.
                                    documentId = documentChange.document.id.hashCode().toLong()

                                }

                                // attributes need both the realm and the user's language
                                val realm = service.realm
                                if (realm != null) {
                                    val defaultUser = service.defaultUser
                                    if (defaultUser != null) {
                                        newObject.handleAttributes(realm, defaultUser.id_language)
                                    }
                                }

                                // Keyed by the reference id, the same key the update branch looks
                                // up and the removal branch deletes, so an added entry is found
                                // again later.
                                service.reservationsMap[newObject.documentReferenceId] = newObject
                            }
                            ChangeType.ITEM_UPDATED -> {
                                // An entry already held is re-parsed through parseData. When none
                                // is held, a fresh Reservation is built from the data, so an
                                // update for an unknown id still lands in the map.
                                val updatedObject: FirestoreModel<*> =
                                    (service.reservationsMap[documentChange.document.reference.id]?.parseData(
                                        documentChange.document.data)
                                        ?: Reservation(documentChange.document.data))

                                updatedObject.apply {
                                    documentReference = documentChange.document.reference
                                    documentReferenceId = documentChange.document.reference.id
                                    documentId = documentChange.document.id.hashCode().toLong()

                                }

                                val realm = service.realm
                                if (realm != null) {
                                    val defaultUser = service.defaultUser
                                    if (defaultUser != null) {
                                        (updatedObject as Reservation).handleAttributes(realm, defaultUser.id_language)
                                    }
                                }

                                // If parseData returns a model other than a Reservation, this cast
                                // throws, and the catch below wraps the error with the facility
                                // and document ids.
                                service.reservationsMap[updatedObject.documentReferenceId] = (updatedObject as Reservation)
                            }
                            ChangeType.ITEM_REMOVED -> {
                                // Removing an id that is not held changes nothing. The trailing
                                // Unit gives this branch the same type as the others.
                                service.reservationsMap.remove(documentChange.document.reference.id)
                                Unit
                            }
                            null -> Unit
                        }
                    } catch (exception: Exception) {
                        // Rethrowing ends the forEach. Changes after the failing document are not
                        // applied and nothing is emitted for this snapshot, while changes applied
                        // before it stay in the map.
                        throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${documentChange.document.id}",
                            exception)
                    }
                }

            // toList copies the values, so later edits to the map do not alter the list
            // subscribers received.
            service.reservationsObservable.accept(service.reservationsMap.values.toList())

            // Logs the id and status of every held reservation, so this line grows with the map.
            Timber.i("firestoreService getReservations - done ${service.reservationsMap.values.map {
                "${it.id}, status: ${it.status}"
            }}")

            Timber.i("firestoreService getReservations - done [size: ${service.reservationsMap.size}; duration: ${System.currentTimeMillis() - start} ms]")

            // The live listener and the assignment codes load start only after the initial map is
            // filled and emitted, so live changes are classified against a populated map.
            withMainContext {
                service.observeReservations()
                service.getAssignmentCodes()
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun onLiveChanges(snapshot: QuerySnapshot) {
        launchOn(service.reservationObservableDispatcher) {
            val time = System.currentTimeMillis()
            // Copied key list as in the initial load; false passed to toChangeType below selects
            // live classification.
            val keyCache = service.reservationsMap.keys.toMutableList()
            val latestChanges = service.getLatestChanges(snapshot)
            val changes = arrayListOf<ChangedObjectReference<Reservation>>()

            for (change: DocumentChange in latestChanges) {
                try {
                    // A null change type skips the document entirely, so it is neither applied to
                    // the map nor relayed as a ChangedObjectReference.
                    val changeType = with(service) { change.toChangeType(keyCache, false) } ?: continue
                    var item: Reservation? = null

                    when (changeType) {
                        ChangeType.ITEM_ADDED -> {
                            item =
                                    Reservation(change.document.data).apply {
                                        documentReference = change.document.reference
                                        documentReferenceId = change.document.reference.id
                                        documentId = change.document.id.hashCode().toLong()

                                        // Attributes are filled only when both realm and
                                        // defaultUser are set. Otherwise the reservation keeps
                                        // only what parsing its data produced.
                                        service.realm?.let { realm ->
                                            service.defaultUser?.let { user ->
                                                handleAttributes(realm, user.id_language)
                                            }
                                        }
                                    }

                            service.reservationsMap[item.documentReferenceId] = (item as Reservation).apply {
                                Timber.i("firestoreService observeReservations - onAdded $id status: $status")
                            }
                        }
                        ChangeType.ITEM_UPDATED -> {
                            item = service.reservationsMap[change.document.reference.id]?.parseData(change.document.data)
                                    ?: Reservation(change.document.data)

                            item.apply {
                                documentReference = change.document.reference
                                documentReferenceId = change.document.reference.id
                                documentId = change.document.id.hashCode().toLong()
                                service.realm?.let { realm ->
                                    service.defaultUser?.let { user ->
                                        (this as Reservation).handleAttributes(realm, user.id_language)
                                    }
                                }
                            }

                            service.reservationsMap[item.documentReferenceId] = (item as Reservation).apply {
                                Timber.i("firestoreService observeReservations - onUpdated $id status: $status")
                            }
                        }
                        ChangeType.ITEM_REMOVED -> {
                            Timber.i("firestoreService observeReservations - onRemoved ${change.document.reference.id}")
                            // item is the reservation just removed, or null when the id was not
                            // held.
                            item = service.reservationsMap.remove(change.document.reference.id)
                        }
                    }

                    // When a removal hits an unknown id, the record falls back to the document
                    // reference id and carries a null item. The raw document is attached in every
                    // case.
                    changes.add(ChangedObjectReference(
                            item?.documentReferenceId
                                    ?: change.document.reference.id,
                            changeType,
                            item,
                            change.document
                    ))
                } catch (ex: Exception) {
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${change.document.id}", ex)
                }
            }

            // The full list is published before any single-change record from the same snapshot.
            // The records are then relayed in the order the changes were applied.
            service.reservationsObservable.accept(service.reservationsMap.values.toList())
            changes.forEach {
                service.reservationChangedBehaviourRelay.accept(it)
            }

            Timber.i("firestoreService observeReservations - done [size: ${service.reservationsMap.size}; changes: ${changes.size}; duration: ${System.currentTimeMillis() - time} ms]")
        }
    }
}
