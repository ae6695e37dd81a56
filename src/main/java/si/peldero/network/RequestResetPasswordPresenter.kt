/*
 * Sends a password-reset request for an email on a background coroutine and reports the outcome to
 * the attached view on the main context. The user agent is built from the device id and app
 * version in shared preferences. The view then gets onRequestResetPassword on success, or
 * showError otherwise, both carrying the email.
 */
package si.peldero.network

import android.content.Context
import android.content.SharedPreferences
import si.peldero.common.models.RequestResetPasswordDataRequest
import si.peldero.common.models.RequestResetPasswordDataResponse
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.FacilityApi
import si.peldero.network.mvp.BasePresenter

class RequestResetPasswordPresenter(facilityApi: FacilityApi, sharedPreferences: SharedPreferences) :
    BasePresenter<RequestResetPasswordContract.View>(facilityApi, sharedPreferences) {

    fun requestResetPassword(context: Context, email: String) {

        launchOnIO {
            try {
                val userAgent =
                    FacilityApi.getUserAgent(getDeviceId(sharedPreferences), getAppVersion(sharedPreferences))
                val resetPasswordRequest =
                        RequestResetPasswordDataRequest(email)


                // execute() blocks until the response arrives, hence the enclosing launchOnIO.
                val response = facilityApi.requestResetPassword(userAgent, resetPasswordRequest).execute()

                val resetPasswordDataResponse: RequestResetPasswordDataResponse? = response.body()
                val errorBody = response.errorBody()

                // A successful status with a null body fails this test and, since Retrofit leaves
                // errorBody null on success, falls through to the status-message branch.
                if (response.isSuccessful && resetPasswordDataResponse != null) {
                    // mvpView? drops the result if the view has detached in the meantime.
                    withMainContext { mvpView?.onRequestResetPassword(email, resetPasswordDataResponse) }
                } else if (errorBody != null) {
                    withMainContext { mvpView?.showError(email, "'request reset password' error", Exception(errorBody.string())) }
                } else {
                    withMainContext { mvpView?.showError(email, "'request reset password' error", Exception(response.message())) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withMainContext { mvpView?.showError(email, "'request reset password' error", e) }
            }
        }

    }


}
