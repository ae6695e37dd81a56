/*
 * Applies reservation change events to the presenter's list of shown reservations, then tells the
 * view about the add, update or remove on the main context. A reservation whose space is not
 * spaceId only leads to a removal, and only if it was already shown.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.Reservation
import si.peldero.common.utils.removeItemIf
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

internal suspend fun SpaceDetailsPresenter.handleReservationChange(reference: ChangedObjectReference<Reservation>) {
	val reservation = reference.changedObject ?: return
	// Only reservations for this space are merged by change type.
	if (reservation.id_space == spaceId) {
		when(reference.changeType) {
			ChangeType.ITEM_UPDATED -> {
				// Linear scan that keeps the last matching id; -1 means not shown yet, so the
				// update is handled as an add.
				val updatedReservationIndex = alreadyShownReservations.let {
					var index = -1
					it.forEachIndexed { currentIndex, alreadyShownReservation ->
						if (alreadyShownReservation.id == reservation.id) index = currentIndex
					}
					index
				}
				if (updatedReservationIndex > -1) {
					// The diff is taken before the stored entry is replaced, so it compares the
					// shown version with the new one.
					val changes = reservation.dataChanges(alreadyShownReservations[updatedReservationIndex])
					alreadyShownReservations[updatedReservationIndex] = reservation.copyDataModel()
					withMainContext { ReservationUpdateLambda(this@handleReservationChange, reservation, changes)() }
				} else {
					alreadyShownReservations.add(reservation)
					withMainContext { ReservationAddLambda(this@handleReservationChange, reservation)() }
				}
			}
			ChangeType.ITEM_ADDED -> {
				alreadyShownReservations.add(reservation)
				withMainContext { ReservationAddLambda2(this@handleReservationChange, reservation)() }
			}
			ChangeType.ITEM_REMOVED -> {
				alreadyShownReservations.removeItemIf(ReservationIdPredicate(reservation))
				withMainContext { ReservationRemoveLambda(this@handleReservationChange, reservation)() }
			}
			else -> {}
		}
	} else {
		// A shown reservation that now belongs to another space is dropped from the list and the
		// view.
		val alreadyRemovedBefore = alreadyShownReservations.map {
			it.id
		}.contains(reservation.id)
		if (alreadyRemovedBefore) {
			alreadyShownReservations.removeItemIf(ReservationIdPredicate2(reservation))
			withMainContext { ReservationRemoveLambda2(this@handleReservationChange, reservation)() }
		}
	}
}
