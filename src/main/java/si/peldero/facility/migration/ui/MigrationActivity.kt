/*
 * Blocking screen, shown while the default preferences contain "pref_app_locked". Back presses are
 * swallowed by MigrationBackCallback. The confirm button clears all of the app's user data through
 * ActivityManager. show can start the screen from any Context.
 */
package si.peldero.facility.migration.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import si.peldero.common.utils.with
import si.peldero.facility.R

class MigrationActivity : AppCompatActivity() {

    private val callback = MigrationBackCallback(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_migration)
        // The callback is tied to this activity's lifecycle, so back cannot leave the screen while
        // it is started.
        onBackPressedDispatcher.addCallback(this, callback)

        // Clearing user data removes the preferences as well, so shouldShow then returns false. If
        // the service cast fails, the click does nothing.
        findViewById<Button>(R.id.migration_confirm).setOnClickListener {
            (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                ?.clearApplicationUserData()
        }
    }

    companion object {

        fun show(context: Context) {
            // NEW_TASK is needed because the start goes through the application context, which is
            // not an activity.
            val intent = Intent(context, MigrationActivity::class.java)
                .setData(Uri.parse(context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK with Intent.FLAG_ACTIVITY_SINGLE_TOP with Intent.FLAG_ACTIVITY_CLEAR_TOP)
            ContextCompat.startActivity(context.applicationContext, intent, null)
        }

        fun shouldShow(context: Context): Boolean {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Only the key's presence counts, whatever value it holds.
            return sharedPreferences.contains("pref_app_locked")
        }
    }
}
