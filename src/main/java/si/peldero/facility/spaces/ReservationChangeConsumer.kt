/*
 * Applies one reservation change to the presenter's reservation and space caches on the
 * presenter's observable dispatcher, then sends the affected spaces to the view on the main
 * context. Each branch first updates presenter.reservationMap. It then calls setReservations with
 * every cached reservation on each affected space and records that space as ITEM_UPDATED. The view
 * gets one batch per incoming change, and the batch is empty when the reservation or its space is
 * not cached.
 */
package si.peldero.facility.spaces

import io.reactivex.functions.Consumer

import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

internal class ReservationChangeConsumer<T>(private val presenter: AbstractSpacesPresenter<*>): Consumer<ChangedObjectReference<Reservation>> {

    override fun accept(reservationChangedObjectReference: ChangedObjectReference<Reservation>) {
        presenter.observableDispatcher.launchOn {
            // Holds zero, one or two spaces: two only when an update moves a reservation between
            // spaces.
            val changedRefs = ArrayList<ChangedObjectReference<Space>>()
            when (reservationChangedObjectReference.changeType) {
                ChangeType.ITEM_ADDED -> {
                    val reservation = reservationChangedObjectReference.changedObject
                    if (reservation != null) {
                        // Keyed by documentReferenceId, so adding the same document again replaces
                        // the earlier entry.
                        presenter.reservationMap[reservation.documentReferenceId] = reservation
                        presenter.spaceMap[reservation.id_space]?.let {
                            // The whole cached reservation collection is passed, so the space
                            // rebuilds its lists from the full set rather than from this one
                            // reservation.
                            it.setReservations(presenter.reservationMap.values)
                            changedRefs.add(ChangedObjectReference(it.documentReferenceId, ChangeType.ITEM_UPDATED, it, null))
                        }
                    }
                }
                ChangeType.ITEM_UPDATED -> {
                    val reservation = reservationChangedObjectReference.changedObject
                    if (reservation != null) {
                        // Space that held the reservation before this update
                        var originalSpaceId = presenter.spaceMap.values.find { s ->
                            (s.dueInReservations.any { r -> r.id == reservation.id }
                                    || s.dueOutReservations.any { r -> r.id == reservation.id }
                                    || s.stayOverReservations.any { r -> r.id == reservation.id })
                        }?.id

                        // The lookup above must run before any setReservations call, because that
                        // call rebuilds the due-in, due-out and stay-over lists the lookup
                        // searches.
                        presenter.reservationMap[reservation.documentReferenceId] = reservation

                        // If the reservation moved from space A to space B, A is rebuilt here so
                        // it drops the reservation, and B is rebuilt below; if it stayed in A,
                        // only the block below runs.
                        if (originalSpaceId != null && originalSpaceId != reservation.id_space) {
                            presenter.spaceMap[originalSpaceId]?.let {
                                it.setReservations(presenter.reservationMap.values)
                                changedRefs.add(ChangedObjectReference(it.documentReferenceId, ChangeType.ITEM_UPDATED, it, null))
                            }
                        }

                        presenter.spaceMap[reservation.id_space]?.let {
                            it.setReservations(presenter.reservationMap.values)
                            changedRefs.add(ChangedObjectReference(it.documentReferenceId, ChangeType.ITEM_UPDATED, it, null))
                        }
                    }
                }
                ChangeType.ITEM_REMOVED -> {
                    // Removal uses the change's documentReferenceId, the same key add and update
                    // use; an uncached id gives null, and no space is refreshed.
                    val reservation = presenter.reservationMap.remove(reservationChangedObjectReference.documentReferenceId)
                    if (reservation != null) {
                        presenter.spaceMap[reservation.id_space]?.let {
                            it.setReservations(presenter.reservationMap.values)
                            changedRefs.add(ChangedObjectReference(it.documentReferenceId, ChangeType.ITEM_UPDATED, it, null))
                        }
                    }
                }
            }
            // Runs even when changedRefs is empty.
            withMainContext {
                presenter.mvpView?.batchSpaceChanges(changedRefs)
            }
        }
    }
}
