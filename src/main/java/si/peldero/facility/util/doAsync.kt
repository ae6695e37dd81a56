package si.peldero.facility.util

import android.os.AsyncTask

/**
 * Convenience task for running code asynchronously on Android.
 *
 * @param handler the [doAsync] task handler.
 */
class doAsync(private val handler: () -> Unit) : AsyncTask<Void, Void, Void>() {

    // Execute the handler on the background thread (separate thread of execution)

    override fun doInBackground(vararg params: Void?): Void? {
        // Runs on the AsyncTask background thread, so the handler must not touch views.
        handler()
        // Void has no instances; null is the only value.
        return null
    }

}
