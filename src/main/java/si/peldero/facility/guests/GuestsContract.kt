/*
 * Declares what the guests presenter may call on its view: a full load of rows with the followed
 * ids, a refresh of only the followed ids, and an error report.
 */
package si.peldero.facility.guests

import si.peldero.common.models.Reservation
import si.peldero.network.mvp.MvpView

interface GuestsContract {

    interface View : MvpView {

        /**
         * The reservations to list, one row per guest, and the ids of the guests the user follows.
         */
        fun showData(reservations: List<Reservation>, followedGuestIds: List<Long>)

        fun updateFollowedGuests(followedGuestIds: List<Long>)

        fun showError(cause: Throwable)
    }
}
