/*
 * Declares the view callbacks for the seen dialog: showing an event with its users, reporting a
 * failure, and receiving an updated event.
 */
package si.peldero.facility.noticeboard.seen

import si.peldero.common.models.Event
import si.peldero.common.models.FlexUser
import si.peldero.network.mvp.MvpView

interface NoticeSeenDialogContract {

    interface View : MvpView {

        fun showData(event: Event?, userList: List<FlexUser>)

        fun showError(throwable: Throwable)

        fun onEventUpdated(event: Event?, userList: List<FlexUser>)

    }
}
