/*
 * A Timber tree that passes only INFO, WARN and ERROR to android Log and drops every other
 * priority. The tag is prefixed, so tag "Net" becomes "flexkeeping log Net" and a null tag becomes
 * "flexkeeping log ". Only ERROR passes the throwable on.
 */
package si.peldero.facility

import android.util.Log
import timber.log.Timber

class ReleaseTree : Timber.Tree() {
    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        throwable: Throwable?
    ) {
        when (priority) {
            Log.VERBOSE -> {}
            Log.DEBUG -> {}
            Log.INFO -> Log.i("flexkeeping log ${tag ?: ""}", message)
            Log.WARN -> Log.w("flexkeeping log ${tag ?: ""}", message)
            Log.ERROR -> Log.e("flexkeeping log ${tag ?: ""}",message, throwable)
            Log.ASSERT -> {}
        }
    }
}
