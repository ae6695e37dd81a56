/*
 * When invoked, passes the reservation, the DataChanges captured at construction and
 * presenter.alreadyShownReservations to the view's updateReservation; does nothing if mvpView is
 * null.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.Reservation
import si.peldero.common.models.common.DataChanges

internal class ReservationUpdateLambda (
    private val presenter: SpaceDetailsPresenter,
    private val reservation: Reservation,
    private val dataChanges: DataChanges
){

    suspend operator fun invoke() {
        presenter.mvpView?.updateReservation(reservation, dataChanges, presenter.alreadyShownReservations)
    }
}
