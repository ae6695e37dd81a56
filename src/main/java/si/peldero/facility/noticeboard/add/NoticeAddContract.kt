/*
 * Screen view that a presenter tells to show its data or an error.
 */
package si.peldero.facility.noticeboard.add

import si.peldero.network.mvp.MvpView

interface NoticeAddContract {
    interface View : MvpView {
        fun showData()
        fun showError(throwable: Throwable)
    }
}
