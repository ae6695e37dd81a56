/*
 * Reacts only to ON_RESUME and ON_PAUSE. On resume it stores the time, registers a default-network
 * callback and checks the network at once. On pause it stores the time and unregisters the
 * callback, so no checks run in the background and isDeviceOnline keeps its last value. Every
 * check writes the shared static flag and then calls application.onNetworkChanged.
 */
package si.peldero.facility

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.google.firebase.Timestamp

import si.peldero.common.preferences.saveAppPausedSeconds
import si.peldero.common.preferences.saveAppResumedSeconds

import timber.log.Timber

/**
 * Observes the whole process (ProcessLifecycleOwner): stores when the app was resumed and paused,
 * in seconds, and keeps FacilityApplication.isDeviceOnline in step with the active network while
 * the app is in the foreground.
 */
class ForegroundBackgroundListener(
    private val application: FacilityApplication,
    private val sharedPreferences: SharedPreferences
) : LifecycleEventObserver {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null when the system service is missing. Every check then reports offline, and no callback
     * is registered.
     */
    private val connectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    /**
     * Network callbacks arrive on a system thread; the check runs on the main thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Both events run the same full check, so the state comes from the current default
            // network, not the one named in the event.
            mainHandler.post { forcePing() }
        }

        override fun onLost(network: Network) {
            mainHandler.post { forcePing() }
        }
    }
    /**
     * True only after a registration that reached a non-null manager. It keeps the same callback
     * from being registered twice or unregistered when it never was.
     */
    private var callbackRegistered = false

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                sharedPreferences.saveAppResumedSeconds(Timestamp.now().seconds)
                Timber.i("flexkeeping log app resumed")
                registerNetworkCallback()
                // Checks at once instead of waiting for a callback, so the flag is current as soon
                // as the app is in front.
                forcePing()
            }
            Lifecycle.Event.ON_PAUSE -> {
                sharedPreferences.saveAppPausedSeconds(Timestamp.now().seconds)
                Timber.i("flexkeeping log app paused")
                // From here until the next resume the flag is not updated.
                unregisterNetworkCallback()
            }
            else -> {
            }
        }
    }

    /**
     * Checks the active network now and lets the application react to the result.
     */
    fun forcePing() {
        val online = isNetworkOnline()
        // Only a change is logged, but onNetworkChanged below runs on every check.
        if (FacilityApplication.isDeviceOnline != online) {
            Timber.i("flexkeeping log device online: $online")
        }
        FacilityApplication.isDeviceOnline = online
        application.onNetworkChanged()
    }

    private fun isNetworkOnline(): Boolean {
        // A missing manager, active network or capability set each count as offline.
        val manager = connectivityManager ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        // Only the INTERNET capability is read, so a network that declares it counts as online
        // without the connection being validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun registerNetworkCallback() {
        if (callbackRegistered) return
        try {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
            callbackRegistered = connectivityManager != null
        } catch (e: Exception) {
            Timber.e(e, "flexkeeping log network callback not registered")
        }
    }

    private fun unregisterNetworkCallback() {
        if (!callbackRegistered) return
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            Timber.e(e, "flexkeeping log network callback not unregistered")
        }
        // Cleared even when unregistering threw, so the next resume registers again.
        callbackRegistered = false
    }
}
