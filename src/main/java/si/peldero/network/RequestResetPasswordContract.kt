/*
 * View callbacks for a password-reset request: a success carrying key and response body, and an
 * error carrying key, message and throwable.
 */
package si.peldero.network

import si.peldero.common.models.RequestResetPasswordDataResponse
import si.peldero.network.mvp.MvpView

interface RequestResetPasswordContract {
    interface View : MvpView {
        fun onRequestResetPassword(key: String, body: RequestResetPasswordDataResponse)
        fun showError(key: String, message: String, throwable: Throwable)
    }
}
