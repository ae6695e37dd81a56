/*
 * Tracks pending space detail loads for Espresso: onStartRequest increments a counting idling
 * resource and spaceDetailsLoaded decrements it, and the resource is idle when the counter is
 * zero.
 */
package si.peldero.facility.espresso.common

import androidx.test.espresso.idling.CountingIdlingResource

object SpaceDetailsIdlingResource {

    private val TAG = SpaceDetailsIdlingResource::class.java.simpleName
    private val mCountingIdlingResource = CountingIdlingResource(TAG)

    fun onStartRequest() {
        mCountingIdlingResource.increment()
    }

    fun spaceDetailsLoaded() {
        mCountingIdlingResource.decrement()
    }
}
