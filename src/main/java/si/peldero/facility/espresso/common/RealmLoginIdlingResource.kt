/*
 * Counts pending requests for Espresso: each onStartRequest raises a CountingIdlingResource
 * counter and each onSuccess or onError lowers it, so the calls must pair, and the resource is
 * idle at zero.
 */
package si.peldero.facility.espresso.common

import androidx.test.espresso.idling.CountingIdlingResource
import timber.log.Timber

object RealmLoginIdlingResource {

    private val TAG = RealmLoginIdlingResource::class.java.simpleName
    private val mCountingIdlingResource = CountingIdlingResource(TAG)

    fun onStartRequest() {
        Timber.d("onStartRequest")
        mCountingIdlingResource.increment()
    }

    fun onSuccess() {
        Timber.d("onSuccess")
        mCountingIdlingResource.decrement()
    }

    fun onError(error: Throwable) {
        Timber.d("onError - error: $error")
        mCountingIdlingResource.decrement()
    }
}
