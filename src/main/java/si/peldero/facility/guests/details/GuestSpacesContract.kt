/*
 * This defines the view side for a guest's spaces: it receives reservations mapped to their spaces
 * together with users, or receives an error.
 */
package si.peldero.facility.guests.details

import si.peldero.common.models.FlexUser
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.network.mvp.MvpView

interface GuestSpacesContract {

    interface View : MvpView {

        fun showData(reservationSpacesMap: Map<Reservation, List<Space>>, users: List<FlexUser>)

        fun showError(cause: Throwable)
    }
}
