/*
 * Error handler that prints a throwable's stack trace and records it in Crashlytics.
 */
package si.peldero.facility.common

import com.google.firebase.crashlytics.FirebaseCrashlytics

internal object CrashLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(error)
    }

}
