/*
 * Runnable that shows a long toast with the translated logout message, using the application
 * context. It then starts the activity's handleLogout through launchOnIO, with no error and forced
 * set to false.
 */
package si.peldero.facility.common

import android.widget.Toast

import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.launchOnIO
import si.peldero.facility.R

internal class LogoutTask(private val activity: BaseActivity): Runnable {
    override fun run() {
        Toast.makeText(
            activity.applicationContext,
            TranslationUtil.getString(activity, R.string.toast_log_out),
            Toast.LENGTH_LONG
        ).show()
        launchOnIO { activity.handleLogout(null, false) }
    }
}
