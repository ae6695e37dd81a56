/*
 * Tracks an idle flag for Espresso tests in an AtomicBoolean that starts idle; setting it idle
 * also calls onTransitionToIdle on the stored callback if one is present.
 */
package si.peldero.facility.main

import androidx.test.espresso.IdlingResource
import java.util.concurrent.atomic.AtomicBoolean

class MainActivityShowDataIdlingResource {
    @Volatile
    private var resourceCallback: IdlingResource.ResourceCallback? = null

    private val isIdle = AtomicBoolean(true)
    fun setIdleState(isIdleNow: Boolean) {
        isIdle.set(isIdleNow)
        if (isIdleNow && resourceCallback != null) {
            resourceCallback!!.onTransitionToIdle()
        }
    }
}
