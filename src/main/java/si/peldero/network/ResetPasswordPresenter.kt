/*
 * Runs two reset-password requests, checking a reset ID and setting a new password, and reports
 * each outcome to the attached view. Each method builds a user agent from the stored device ID and
 * app version, runs the Retrofit call synchronously inside launchOnIO and reports back through
 * withMainContext. Every report goes through mvpView?, so a result is dropped when no view is
 * attached.
 */
package si.peldero.network

import android.content.Context
import android.content.SharedPreferences

import si.peldero.common.models.CheckPasswordIdDataRequest
import si.peldero.common.models.ResetPasswordDataRequest
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.FacilityApi
import si.peldero.network.mvp.BasePresenter

import timber.log.Timber

class ResetPasswordPresenter(
    facilityApi: FacilityApi,
    sharedPreferences: SharedPreferences
) : BasePresenter<ResetPasswordContract.View>(facilityApi, sharedPreferences) {

    fun checkResetPasswordId(context: Context, id: String) {
        launchOnIO {
            try {
                // execute() blocks until the server answers, which is why the call sits inside the
                // launchOnIO block rather than running directly.
                val response = facilityApi.checkResetPasswordId(
                    FacilityApi.getUserAgent(sharedPreferences.getDeviceId(), sharedPreferences.getAppVersion()),
                    CheckPasswordIdDataRequest(id)
                ).execute()

                val responseBody = response.body()
                val errorResponseBody = response.errorBody()
                Timber.d("ResetPasswordPresenter checkResetPasswordId - responseBody $responseBody; errorResponseBody: $errorResponseBody")

                // Success needs both a 2xx status and a non-null body; a 2xx reply with no body
                // falls through to the error branch.
                if (response.isSuccessful && responseBody != null) {
                    withMainContext { mvpView?.onCheckResetPasswordId(id, responseBody) }
                } else {
                    // The error body text is preferred over the status message; string() reads the
                    // body stream, which can be consumed only once.
                    if (errorResponseBody != null) {
                        withMainContext { mvpView?.showCheckResetPasswordIdError(id, "'check reset password ID' error", Exception(errorResponseBody.string())) }
                    } else {
                        withMainContext { mvpView?.showCheckResetPasswordIdError(id, "'check reset password ID' error", Exception(response.message())) }
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                withMainContext { mvpView?.showCheckResetPasswordIdError(id, "'check reset password ID' error", e) }
            }
        }
    }

    /**
     * Follows the same three outcomes as checkResetPasswordId: success, HTTP error or exception.
     */
    fun resetPassword(context: Context, id: String, password: String) {
        launchOnIO {
            try {
                val response = facilityApi.resetPassword(
                    FacilityApi.getUserAgent(sharedPreferences.getDeviceId(), sharedPreferences.getAppVersion()),
                    ResetPasswordDataRequest(id, password)
                ).execute()

                val responseBody = response.body()
                val errorResponseBody = response.errorBody()

                // The same rule applies as in checkResetPasswordId: a 2xx status with a null body
                // is reported as an error.
                if (response.isSuccessful && responseBody != null) {
                    withMainContext { mvpView?.onResetPassword(id, responseBody) }
                } else {
                    if (errorResponseBody != null) {
                        withMainContext { mvpView?.showResetPasswordError(id, "'reset password' error", Exception(errorResponseBody.string())) }
                    } else {
                        withMainContext { mvpView?.showResetPasswordError(id, "'reset password' error", Exception(response.message())) }
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                withMainContext { mvpView?.showResetPasswordError(id, "'reset password' error", e) }
            }
        }
    }

}
