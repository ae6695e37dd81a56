package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot

import si.peldero.common.models.FirestoreModel
import si.peldero.common.models.Reservation
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext

import timber.log.Timber

/**
 * Snapshot callback: applies each batch of document changes to service.reservationsMap on
 * reservationObservableDispatcher, then publishes the whole map once.
 */
internal class ReservationsSnapshotListener(
    private val service: FacilityFirestoreService,
) : (QuerySnapshot) -> Unit {
    override fun invoke(querySnapshot: QuerySnapshot) {
        service.reservationObservableDispatcher.launchOn {
            val start = System.currentTimeMillis()
            // Keys are copied before any change is applied, so each change is classified against
            // the map as it stood before this batch.
            val idsAvailableBeforeUpdate = service.reservationsMap.keys.toList()
            val latestChanges = service.getLatestChanges(querySnapshot)
            val pendingReservations: ArrayList<FirestoreModel?> = arrayListOf()
            val remainingIds = idsAvailableBeforeUpdate.toMutableList()

            latestChanges
                .forEach { documentChange ->

                    try {
                        when (service.toChangeType(documentChange, remainingIds, true)) {
                            ChangeType.ITEM_ADDED -> {
                                val newObject = Reservation(documentChange.document.data)

                                newObject.apply {
                                    documentReference = documentChange.document.reference
                                    documentReferenceId = documentChange.document.reference.id
                                    documentId = documentChange.document.id.hashCode()

                                }

                                // attributes need both the realm and the user's language
                                val realm = service.realm
                                // Attributes are resolved only when both realm and defaultUser are
                                // set. Otherwise the reservation is stored without them.
                                if (realm != null) {
                                    val defaultUser = service.defaultUser
                                    if (defaultUser != null) {
                                        newObject.handleAttributes(realm, defaultUser.id_language)
                                    }
                                }

                                service.reservationsMap[newObject.documentReferenceId] = newObject
                            }
                            ChangeType.ITEM_UPDATED -> {
                                // An entry already in the map is refreshed through parseData. A
                                // document not yet known is built as a new Reservation.
                                val updatedObject: FirestoreModel =
                                    (service.reservationsMap[documentChange.document.reference.id]?.parseData(
                                        documentChange.document.data)
                                        ?: Reservation(documentChange.document.data))

                                updatedObject.apply {
                                    documentReference = documentChange.document.reference
                                    documentReferenceId = documentChange.document.reference.id
                                    documentId = documentChange.document.id.hashCode()

                                }

                                val realm = service.realm
                                if (realm != null) {
                                    val defaultUser = service.defaultUser
                                    if (defaultUser != null) {
                                        (updatedObject as Reservation).handleAttributes(realm, defaultUser.id_language)
                                    }
                                }

                                // If parseData returns something other than a Reservation, this
                                // cast throws and the batch fails through the catch below.
                                service.reservationsMap[updatedObject.documentReferenceId] = (updatedObject as Reservation)
                            }
                            ChangeType.ITEM_REMOVED -> {
                                service.reservationsMap.remove(documentChange.document.reference.id)
                                Unit
                            }
                            null -> Unit
                        }
                    } catch (exception: Exception) {
                        // Rethrown with the facility and document id, which ends the whole batch.
                        // Changes already applied stay in the map, and the list below is not
                        // published.
                        throw Throwable("Parsing failed: Facility:${service.facilityId}, documentId: ${documentChange.document.id}",
                            exception)
                    }
                }

            // Published once per batch as a copied list, so later map changes do not reach
            // subscribers through it.
            service.reservationsObservable.accept(service.reservationsMap.values.toList())

            Timber.i("firestoreService getReservations - done ${service.reservationsMap.values.map {
                "${it.id}, status: ${it.status}"
            }}")

            Timber.i("firestoreService getReservations - done [size: ${service.reservationsMap.size}; duration: ${System.currentTimeMillis() - start} ms]")

            // These follow-up calls run on the main context only after the updated list has been
            // published.
            withMainContext {
                service.observeReservations()
                service.getAssignmentCodes()
            }
        }
    }

}
