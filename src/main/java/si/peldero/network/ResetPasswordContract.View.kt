/*
 * Declares the view callbacks for checking a reset-password id and for resetting the password,
 * with each success and error tagged with the email.
 */
package si.peldero.network

import si.peldero.common.models.RequestResetPasswordDataResponse
import si.peldero.network.mvp.MvpView

interface ResetPasswordContract {

    interface View : MvpView {
        fun onCheckResetPasswordId(email: String, response: RequestResetPasswordDataResponse)
        fun showCheckResetPasswordIdError(email: String, message: String, error: Throwable)
        /**
         * Unlike onCheckResetPasswordId, the response here may be null.
         */
        fun onResetPassword(email: String, response: RequestResetPasswordDataResponse?)
        fun showResetPasswordError(email: String, message: String, error: Throwable)
    }

}
