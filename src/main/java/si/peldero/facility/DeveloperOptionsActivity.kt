/*
 * Shows a developer settings screen that is either locked behind a passcode field or, once
 * unlocked, offers five switches backed by shared preferences and a button that opens LogActivity.
 * When the content is shown, the stored flags are read, kept as initial values and copied onto the
 * switches, and each switch change then flips its stored flag. On back, the stored flags are
 * compared with the initial values, and each one that differs becomes a boolean extra in the
 * result intent. ResultContract launches the screen and turns those extras into ResultParams, or
 * null when the result is not RESULT_OK.
 */
package si.peldero.facility

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.preference.PreferenceManager
import kotlinx.parcelize.Parcelize
import si.peldero.common.preferences.getDeveloperOptionSeeDetails
import si.peldero.common.preferences.getDeveloperOptionSeeIds
import si.peldero.common.preferences.getDeveloperOptionSeeSyncState
import si.peldero.common.preferences.getDeveloperOptionWriteAssignmentLogs
import si.peldero.common.preferences.getDeveloperOptionWriteSpaceLogs
import si.peldero.common.preferences.getIsDevOptionsVisible
import si.peldero.common.preferences.saveCanSeeDevOptions
import si.peldero.common.preferences.saveDevSeeIds
import si.peldero.common.preferences.saveDevSeeSyncState
import si.peldero.common.preferences.saveDevWriteAssignmentLogs
import si.peldero.common.preferences.saveDevWriteSpaceLogs
import si.peldero.common.preferences.saveSeeDetails
import si.peldero.facility.databinding.ActivityDeveloperOptionsBinding

class DeveloperOptionsActivity : ComponentActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var binding: ActivityDeveloperOptionsBinding

    /**
     * Snapshot of each flag, taken only when the unlocked branch of initUI runs; onBackPressed
     * compares the stored flags against these, and they stay false until that branch has run.
     */
    private var showAllIdsInitial = false
    private var showSyncFlagStateInitial = false
    private var showAllDataInitial = false
    private var logSpaceDataInitial = false
    private var logAssignmentDataInitial = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeveloperOptionsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Application-level default preferences, passed to every get and save helper below so they
        // all act on the same store.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)

        initUI()
    }

    /**
     * Picks the layout from the stored unlock flag; it is called again after a correct passcode,
     * so the content branch runs without restarting the activity.
     */
    private fun initUI() {
        if (sharedPreferences.getIsDevOptionsVisible()) {
            binding.unlockDeveloperLayout.visibility = View.GONE
            binding.developerContentLayout.visibility = View.VISIBLE

            binding.openLogActivityButton.setOnClickListener {
                val activityIntent = Intent(this, LogActivity::class.java)
                this.startActivity(activityIntent)
            }

            // The switches get their stored state before any listener is attached, so the
            // isChecked assignments below do not trigger a save on the first pass.
            showAllIdsInitial = getDeveloperOptionSeeIds(sharedPreferences)
            showSyncFlagStateInitial = getDeveloperOptionSeeSyncState(sharedPreferences)
            showAllDataInitial = getDeveloperOptionSeeDetails(sharedPreferences)
            logSpaceDataInitial = getDeveloperOptionWriteSpaceLogs(sharedPreferences)
            logAssignmentDataInitial = getDeveloperOptionWriteAssignmentLogs(sharedPreferences)

            binding.showAllIds.isChecked = showAllIdsInitial
            binding.showSyncFlagState.isChecked = showSyncFlagStateInitial
            binding.showAllData.isChecked = showAllDataInitial
            binding.logSpaceData.isChecked = logSpaceDataInitial
            binding.logAssignmentData.isChecked = logAssignmentDataInitial

            // Each listener ignores the checked argument and saves the negation of the stored
            // flag, e.g. stored true, user unchecks, false is saved; switch and store stay in step
            // only while every change passes through this listener exactly once.
            binding.showAllIds.setOnCheckedChangeListener {_, _ ->
                sharedPreferences.saveDevSeeIds(
                    !getDeveloperOptionSeeIds(sharedPreferences)
                )
            }

            binding.showSyncFlagState.setOnCheckedChangeListener{_, _ ->
                sharedPreferences.saveDevSeeSyncState(
                    !getDeveloperOptionSeeSyncState(sharedPreferences)
                )
            }

            binding.showAllData.setOnCheckedChangeListener {_, _ ->
                sharedPreferences.saveSeeDetails(
                    !getDeveloperOptionSeeDetails(sharedPreferences)
                )
            }

            binding.logSpaceData.setOnCheckedChangeListener{_, _ ->
                sharedPreferences.saveDevWriteSpaceLogs(
                    !getDeveloperOptionWriteSpaceLogs(sharedPreferences)
                )
            }

            binding.logAssignmentData.setOnCheckedChangeListener{_, _ ->
                sharedPreferences.saveDevWriteAssignmentLogs(
                    !getDeveloperOptionWriteAssignmentLogs(sharedPreferences)
                )
            }
        } else {
            binding.unlockDeveloperLayout.visibility = View.VISIBLE
            binding.developerContentLayout.visibility = View.GONE

            // The entered text must equal the literal exactly; on a match the unlock flag is saved
            // and initUI runs again to show the content, and a mismatch does nothing.
            binding.okButton.setOnClickListener {
                if (binding.passwordInput.text.toString() == "0503") {
                    sharedPreferences.saveCanSeeDevOptions(true)
                    initUI()
                }
            }
        }
    }


    /**
     * Only flags that differ from their snapshot add a key, so toggling a switch twice adds
     * nothing; e.g. if only space logging went from false to true, the bundle holds one key, the
     * result is RESULT_OK and parseResult yields ResultParams with only logSpaceDataChanged true.
     */
    override fun onBackPressed() {
        val hasChangedOptions = Bundle()

        if (showAllIdsInitial != getDeveloperOptionSeeIds(sharedPreferences)) {
            hasChangedOptions.putBoolean("show_all_ids_changed", true)
        }

        if (showSyncFlagStateInitial != getDeveloperOptionSeeSyncState(sharedPreferences)) {
            hasChangedOptions.putBoolean("show_sync_flag_changed", true)
        }

        if (showAllDataInitial != getDeveloperOptionSeeDetails(sharedPreferences)) {
            hasChangedOptions.putBoolean("show_all_data_changed", true)
        }

        if (logSpaceDataInitial != getDeveloperOptionWriteSpaceLogs(sharedPreferences)) {
            hasChangedOptions.putBoolean("log_space_data_changed", true)
        }

        if (logAssignmentDataInitial != getDeveloperOptionWriteAssignmentLogs(sharedPreferences)) {
            hasChangedOptions.putBoolean("log_assignment_data_changed", true)
        }

        // An empty bundle means no flag changed, so the caller gets RESULT_CANCELED and
        // parseResult returns null.
        val result = if (hasChangedOptions.isEmpty) RESULT_CANCELED else RESULT_OK

        val resultIntent = Intent()
        resultIntent.putExtras(hasChangedOptions)
        setResult(result, resultIntent)

        finish()
    }

    companion object

    /**
     * Takes no input; the key strings read in parseResult must match those written in
     * onBackPressed, and any missing key defaults to false.
     */
    class ResultContract : ActivityResultContract<Void?, ResultParams?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, DeveloperOptionsActivity::class.java)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): ResultParams? {
            return if (resultCode == RESULT_OK && intent != null) {
                ResultParams(
                    intent.getBooleanExtra("show_all_ids_changed", false),
                    intent.getBooleanExtra("show_sync_flag_changed", false),
                    intent.getBooleanExtra("show_all_data_changed", false),
                    intent.getBooleanExtra("log_space_data_changed", false),
                    intent.getBooleanExtra("log_assignment_data_changed", false)
                )
            } else null

        }
    }

    /**
     * Parcelable, so an instance can be stored in a Bundle or Intent; every field defaults to
     * false.
     */
    @Parcelize
    data class ResultParams(
        val showAllIdsChanged: Boolean = false,
        val showSyncFlagStateChanged: Boolean = false,
        val showAllDataChanged: Boolean = false,
        val logSpaceDataChanged: Boolean = false,
        val logAssignmentDataChanged: Boolean = false
    ): Parcelable
}
