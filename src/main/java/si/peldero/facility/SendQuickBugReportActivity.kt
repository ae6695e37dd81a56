/*
 * Starts through newInstance with the path of a screenshot file. send builds the report from the
 * text field and stored preference values. It uploads the screenshot to Firebase Storage when the
 * file exists, then writes the report to the quick_bug_reports collection whether or not the
 * upload worked. Only after Firestore accepts the report are the log files sent, a toast shown and
 * the activity finished with RESULT_OK. Cancelling deletes the screenshot and finishes with
 * RESULT_CANCELED; a successful upload deletes it as well.
 */
package si.peldero.facility

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.util.Date
import si.peldero.common.models.common.QuickBugReportData
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getDefaultFacilityName
import si.peldero.common.preferences.getFirestoreRealm
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getLoginUsername
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId
import si.peldero.common.preferences.timeSinceLastFirestoreSynced
import si.peldero.common.preferences.timeSinceLastTimeOnline
import si.peldero.common.preferences.userGroupId
import si.peldero.common.utils.LogError
import si.peldero.facility.common.BaseActivity
import si.peldero.facility.databinding.FragmentReportQuickBugBinding

/**
 * Opened by a shake: shows the screenshot taken of the previous screen, takes the user's
 * description and sends both with the log file name and the user's context as a QuickBugReportData
 * document; the log files themselves go up through FacilityApplication.sendLogFiles.
 */
class SendQuickBugReportActivity : BaseActivity() {

    private lateinit var binding: FragmentReportQuickBugBinding

    /**
     * Read from the starting intent on every access; null when the activity was started without
     * the extra.
     */
    private val screenshotPath: String?
        get() = intent?.getStringExtra(EXTRA_SCREENSHOT_PATH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FragmentReportQuickBugBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing or unreadable file decodes to null and leaves the image view empty.
        screenshotPath?.let { path ->
            BitmapFactory.decodeFile(path)?.let { binding.screenshot.setImageBitmap(it) }
        }
        binding.cancelButton.setOnClickListener { cancel() }
        binding.sendButton.setOnClickListener { send() }
    }

    private fun cancel() {
        // An unsent screenshot is not kept.
        screenshotPath?.let { File(it).delete() }
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun send() {
        // Disabled so a second tap can't start a second upload and report. It is enabled again
        // only when saving the report fails.
        binding.sendButton.isEnabled = false
        val now = System.currentTimeMillis()
        val realm = sharedPreferences.getFirestoreRealm()
        val userId = sharedPreferences.getUserId()
        // Both past timestamps subtract a stored elapsed time, taken as milliseconds, from the
        // same now. For example, with now at 1,000,000 and 60,000 since the device was last
        // online, lastTimeNetworkAvailable becomes Date(940,000), one minute earlier. The log name
        // falls back to "log" when none is stored.
        val report = QuickBugReportData(
            description = binding.taskMessageEditText.text.toString(),
            log = sharedPreferences.getString("log_file_name", "log") ?: "log",
            timestamp = Timestamp.now(),
            realm = realm,
            facilityId = sharedPreferences.getSelectedFacilityId(),
            userId = userId,
            username = sharedPreferences.getLoginUsername(),
            facilityTitle = sharedPreferences.getDefaultFacilityName(),
            deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            groupId = sharedPreferences.userGroupId,
            languageId = sharedPreferences.getLanguageId(),
            appVersionInfo = sharedPreferences.getAppVersion(),
            lastTimeNetworkAvailable = Timestamp(Date(now - sharedPreferences.timeSinceLastTimeOnline())),
            firestoreSyncAvailable = Timestamp(Date(now - sharedPreferences.timeSinceLastFirestoreSynced()))
        )

        // Without an existing file the report is saved at once, with no image.
        val screenshot = screenshotPath?.let { File(it) }?.takeIf { it.exists() }
        if (screenshot == null) {
            saveReport(report)
            return
        }
        // Same tree as the log files: <realm>/<username>_<userId>/.
        val screenshotRef = FirebaseStorage.getInstance().reference.child(
            "bug_reports/$realm/${report.username}_$userId/${screenshot.name}"
        )
        // The screenshot is stored under bug_reports/<realm>/<username>_<userId>/ with its own
        // file name, so an upload with the same name replaces the earlier object.
        screenshotRef.putFile(Uri.fromFile(screenshot))
            .addOnSuccessListener { snapshot ->
                report.image = snapshot.metadata?.path ?: screenshotRef.path
                screenshot.delete()
                saveReport(report)
            }.addOnFailureListener { e ->
                LogError(e, "SendQuickBugReportActivity - screenshot upload failed: ${e.message}")
                // A failed upload still saves the report, with no image set and the local file
                // left in place.
                saveReport(report)
            }
    }

    private fun saveReport(report: QuickBugReportData) {
        // document() with no argument creates a new generated id, so every send adds a separate
        // report.
        FirebaseFirestore.getInstance().collection(COLLECTION).document().set(report)
            .addOnSuccessListener {
                (application as? FacilityApplication)?.sendLogFiles()
                Toast.makeText(this, R.string.tools_report_sent, Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK)
                finish()
            }.addOnFailureListener { e ->
                LogError(e, "SendQuickBugReportActivity - report not saved: ${e.message}")
                // Re-enabled for a retry, which uploads the screenshot again if it is still on
                // disk.
                binding.sendButton.isEnabled = true
            }
    }

    companion object {
        const val COLLECTION = "quick_bug_reports"
        private const val EXTRA_SCREENSHOT_PATH = "screenshot_path"

        /**
         * Starts the activity directly instead of returning it; the screenshot path is required.
         */
        fun newInstance(activity: Activity, screenshotPath: String) {
            activity.startActivity(
                Intent(activity, SendQuickBugReportActivity::class.java)
                    .putExtra(EXTRA_SCREENSHOT_PATH, screenshotPath)
            )
        }
    }
}
