/*
 * Tracks pending access token loads for Espresso with a counting idling resource: onStartRequest
 * increments it and loadedAccessToken decrements it, ignoring the token itself.
 */
package si.peldero.facility.espresso.common

import androidx.test.espresso.idling.CountingIdlingResource
import si.peldero.common.models.AccessToken
import si.peldero.common.utils.LogError
import timber.log.Timber

object UserLoginIdlingResource {

    private val TAG = UserLoginIdlingResource::class.java.simpleName
    private val mCountingIdlingResource = CountingIdlingResource(TAG)

    fun onStartRequest() {
        Timber.d("onStartRequest")
        mCountingIdlingResource.increment()
    }

    fun loadedAccessToken(accessToken: AccessToken) {
        Timber.d("loadedAccessToken")
        mCountingIdlingResource.decrement()
    }

    /**
     * Only logs the cause through LogError with the class tag prefixed; the counter is left as it
     * is.
     */
    fun showError(cause: Throwable) {
        LogError(cause, "flexkeeping log " + TAG + " ShowError - message: " + cause.localizedMessage)
    }
}
