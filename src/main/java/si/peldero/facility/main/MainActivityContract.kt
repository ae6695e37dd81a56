/*
 * Declares the MvpView callbacks the main view implements: a loading start, showing
 * MainActivityData or an error, guest, notification and noticeboard-message count updates, and
 * opening an Event.
 */
package si.peldero.facility.main

import android.os.Bundle
import si.peldero.common.models.Event
import si.peldero.network.mvp.MvpView

interface MainActivityContract {
    interface View : MvpView {
        fun onStartLoading()
        fun showData(data: MainActivityData, savedInstanceState: Bundle?)
        fun showError(error: Throwable)
        fun updateGuestCount(count: Int)
        fun updateNotificationsCount(count: Int)
        fun updateNoticeboardMessagesCount(count: Int)
        fun onShowNotificationActivity(notification: Event)
    }
}
