/*
 * Declares the MVP view for guest selection, which receives the reservations to show and an
 * optional argument bundle.
 */
package si.peldero.facility.common.list.selectable.impl.guest

import android.os.Bundle

import si.peldero.common.models.Reservation
import si.peldero.network.mvp.MvpView

interface SelectGuestsContract {

    interface View : MvpView {

        fun showData(data: List<Reservation>, args: Bundle?)

    }

}
