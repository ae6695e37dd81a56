package si.peldero.network.api

import android.annotation.SuppressLint
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.Reservation
import si.peldero.common.utils.launchOn
import timber.log.Timber

internal class ReservationsSnapshotListener(private val service: FacilityFirestoreService) :
        Function1<QuerySnapshot, Unit> {

    @SuppressLint("CheckResult")
    override fun invoke(snapshot: QuerySnapshot) {
        launchOn(service.reservationObservableDispatcher) {
            val time = System.currentTimeMillis()
            // Keys are copied before any change is applied, so the map edits in this loop never
            // alter the list toChangeType is given.
            val keyCache = service.reservationsMap.keys.toMutableList()
            val latestChanges = service.getLatestChanges(snapshot)
            val changes = arrayListOf<ChangedObjectReference>()

            for (change: DocumentChange in latestChanges) {
                try {
                    // A null change type skips the document entirely, and it gets no entry in
                    // changes.
                    val changeType = with(service) { change.toChangeType(keyCache, isChanges = false) } ?: continue
                    var item: FirestoreModel? = null

                    when (changeType) {
                        ChangeType.ITEM_ADDED -> {
                            item =
                                    Reservation(change.document.data).apply {
                                        documentReference = change.document.reference
                                        documentReferenceId = change.document.reference.id
                                        // documentId is the hash of the id string, so two
                                        // different ids can end up with the same value.
                                        documentId = change.document.id.hashCode()

                                        // Attributes are handled only when both realm and
                                        // defaultUser are present. Otherwise the reservation is
                                        // stored without that step.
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
                            // A document already in the map is updated in place through parseData.
                            // One not yet cached is built fresh.
                            item = service.reservationsMap[change.document.reference.id]?.parseData(change.document.data)
                                    ?: Reservation(change.document.data)

                            item.apply {
                                documentReference = change.document.reference
                                documentReferenceId = change.document.reference.id
                                documentId = change.document.id.hashCode()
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
                            // Removing an unknown key yields a null item; the change entry then
                            // falls back to the reference id.
                            item = service.reservationsMap.remove(change.document.reference.id)
                        }
                    }

                    changes.add(ChangedObjectReference(
                            id = item?.documentReferenceId
                                    ?: change.document.reference.id,
                            type = changeType,
                            changedItem = item,
                            doc = change.document
                    ))
                } catch (ex: Exception) {
                    // One bad document aborts the whole snapshot: neither the list nor any change
                    // is emitted, though map edits already made remain.
                    throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${change.document.id}", ex)
                }
            }

            service.reservationsObservable.accept(service.reservationsMap.values.toList())
            // The full list is emitted first. Each change then goes to the relay separately, in
            // snapshot order.
            changes.forEach {
                service.reservationChangedBehaviourRelay.accept(it)
            }

            Timber.i("firestoreService observeReservations - done [size: ${service.reservationsMap.size}; changes: ${changes.size}; duration: ${System.currentTimeMillis() - time} ms]")
        }
    }
}
