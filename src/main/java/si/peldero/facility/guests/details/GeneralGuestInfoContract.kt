/*
 * Declares the callbacks the guest details presenter uses, one for the reservations with their
 * spaces and one for errors.
 */
package si.peldero.facility.guests.details

import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.network.mvp.MvpView

interface GeneralGuestInfoContract {

    /**
     * Receives the guest's current reservations, each mapped to its spaces.
     */
    interface View : MvpView {

        fun showData(data: Map<Reservation, List<Space>>)

        fun showError(cause: Throwable)
    }
}
