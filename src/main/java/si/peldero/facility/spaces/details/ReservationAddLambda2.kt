/*
 * Invoking passes the held reservation plus presenter.alreadyShownReservations to
 * mvpView.addReservation, doing nothing if no view is attached.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.Reservation

internal class ReservationAddLambda2 (
    private val presenter: SpaceDetailsPresenter,
    private val reservation: Reservation
) {

    suspend operator fun invoke() {
        presenter.mvpView?.addReservation(reservation, presenter.alreadyShownReservations)
    }

}
