/*
 * Drives the app's developer and utility screens end to end under Robolectric. Each test starts
 * activities through AppHost, taps or types into them, and checks what followed through
 * Robolectric shadows: started intents, result codes, notifications and system service state.
 * Private helpers share the entry paths. developerOptions reaches the options screen from the
 * login screen. logViewer seeds the log file and opens the viewer through that screen.
 * dialogOption finds and taps a dialog row by its text. Asynchronous work is waited out with
 * AppHost.await or by idling the main looper before any assertion reads the result.
 */
package si.peldero.facility.tools

import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.SearchView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.JsonParser
import io.intercom.android.sdk.Intercom
import java.io.File
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import server.RealmServer
import si.peldero.common.models.LofoType
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.PhotoFile
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.AppHost
import si.peldero.facility.main
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.type
import si.peldero.facility.AppHost.visible
import si.peldero.facility.AppTest
import si.peldero.facility.DeveloperOptionsActivity
import si.peldero.facility.FacilityApplication
import si.peldero.facility.LogActivity
import si.peldero.facility.R
import si.peldero.facility.SendQuickBugReportActivity
import si.peldero.facility.common.media.CompressVideoActivity
import si.peldero.facility.gallery.GalleryActivity
import si.peldero.facility.gallery.GalleryImageFragment
import si.peldero.facility.gallery.GalleryVideoFragment
import si.peldero.facility.gallery.GalleryViewPagerAdapter
import si.peldero.facility.lofo.add.AddLofoActivity
import si.peldero.facility.login.LoginActivity
import si.peldero.facility.login.drawerRow
import si.peldero.facility.migration.ui.MigrationActivity
import si.peldero.facility.util.FlashlightUtils

class ToolsJobsTest : AppTest() {

    /**
     * A getter, so every access asks Robolectric for the application of the test now running
     * instead of keeping one captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication() as FacilityApplication
    /**
     * The application's default preferences: the lock test writes its flag here, and the download
     * test reads the stored access token from it.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /** Eleven taps on the login screen's version open the developer options. */
    private fun developerOptions(): DeveloperOptionsActivity {
        val login = AppHost.start(LoginActivity::class.java).get()
        repeat(11) { login.click(R.id.app_version) }
        // nextStartedActivity hands over the intent the login screen fired, and the assertion
        // checks that the taps started the options screen and not another one.
        val next = shadowOf(login).nextStartedActivity
        assertEquals(DeveloperOptionsActivity::class.java.name, next.component!!.className)
        // Starting the options activity with that very intent gives it whatever extras the login
        // screen attached.
        return AppHost.start(DeveloperOptionsActivity::class.java, next).get()
    }

    @Test
    fun developerOptionsUnlockWithTheCodeAndReportChangedSwitches() {
        val options = developerOptions()
        // A code the screen refuses: after OK the content layout must stay hidden.
        options.type(R.id.passwordInput, "1111")
        options.click(R.id.okButton)
        assertFalse(options.visible(R.id.developerContentLayout))
        // The code the screen accepts, after which the content layout shows.
        options.type(R.id.passwordInput, "0503")
        options.click(R.id.okButton)
        assertTrue(options.visible(R.id.developerContentLayout))
        // Only the show-all-ids switch is toggled, so on back the result intent must flag that
        // switch as changed and leave the untouched sync flag false.
        options.click(R.id.showAllIds)
        options.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(options).resultCode)
        assertTrue(shadowOf(options).resultIntent.getBooleanExtra("show_all_ids_changed", false))
        assertFalse(shadowOf(options).resultIntent.getBooleanExtra("show_sync_flag_changed", false))
    }

    /** Writes the log file and opens the log viewer from the developer options. */
    private fun logViewer(lines: String): LogActivity {
        // Written before the viewer opens, so its first read lists these lines; the delete test
        // later reads this same file back.
        app.currentLogFile.writeText(lines)
        val options = developerOptions()
        options.type(R.id.passwordInput, "0503")
        options.click(R.id.okButton)
        options.click(R.id.openLogActivityButton)
        // The button fires the LogActivity intent, and the viewer is started with it as the real
        // screen would be.
        return AppHost.start(LogActivity::class.java, shadowOf(options).nextStartedActivity).get()
    }

    @Test
    fun logViewerListsSearchesAndRefreshesTheLines() {
        val log = logViewer("10:00 flexkeeping log opened spaces\n\n10:01 flexkeeping log opened tasks\n")
        // containsAll ignores order, so this only checks that both lines reached the screen, not
        // how they are sorted.
        AppHost.await("log lines") { log.screenText().containsAll(listOf("10:01 flexkeeping log opened tasks", "10:00 flexkeeping log opened spaces")) }
        // Submit is false, so the list filters as the query changes; the wait below only checks
        // that the line without the query text leaves the screen.
        log.findViewById<SearchView>(R.id.searchView).setQuery("TASKS", false)
        AppHost.await("filtered") { !log.screenText().contains("10:00 flexkeeping log opened spaces") }
        // Appended after the viewer loaded, so the line can appear only once refresh reads the
        // file again.
        app.currentLogFile.appendText("10:02 flexkeeping log opened guests\n")
        log.click(R.id.button_refresh)
        AppHost.await("new line") { log.screenText().contains("10:02 flexkeeping log opened guests") }
    }

    @Test
    fun logViewerDeleteEmptiesTheLog() {
        val log = logViewer("10:00 flexkeeping log opened spaces\n")
        AppHost.await("log line") { log.screenText().contains("10:00 flexkeeping log opened spaces") }
        // Delete must clear both the shown list and the file on disk, which the last assertion
        // reads back as an empty string.
        log.click(R.id.button_delete)
        AppHost.await("emptied list") { !log.screenText().contains("10:00 flexkeeping log opened spaces") }
        assertEquals("", app.currentLogFile.readText())
    }

    @Test
    fun lockedAppShowsOnlyTheMigrationScreen() {
        // commit = true writes synchronously, so the lock flag is stored before LoginActivity
        // reads it on start.
        prefs.edit(commit = true) { putBoolean("pref_app_locked", true) }
        val login = AppHost.start(LoginActivity::class.java).get()
        // A locked app finishes the login screen at once; the migration screen's intent is read
        // from the application's shadow, not the login activity's.
        assertTrue(login.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MigrationActivity::class.java.name, next.component!!.className)
        val migration = AppHost.start(MigrationActivity::class.java, next).get()
        // Back is swallowed here: the migration screen keeps running.
        migration.onBackPressed()
        assertFalse(migration.isFinishing)
        // Confirming clears the application's user data, which the ActivityManager shadow records.
        migration.click(R.id.migration_confirm)
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        assertTrue(shadowOf(manager).isApplicationUserDataCleared)
    }

    @Test
    fun gallerySwipesFromThePhotoToTheVideo() {
        // A real 4×4 JPEG, so the image page has a decodable picture; the video is only 64 zero
        // bytes, and its page is told apart by the extension mapping below.
        val photo = File(app.cacheDir, "room.jpg").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val video = File(app.cacheDir, "room.mp4").apply { writeBytes(ByteArray(64)) }
        // The device knows these types.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        val login = AppHost.start(LoginActivity::class.java).get()
        // Both files are shared as content URIs through the app's FileProvider authority, and the
        // last argument 0 opens the gallery on the photo; newInstance starts the activity from
        // login, which the next line picks up.
        GalleryActivity.newInstance(login, listOf(photo, video).map { PhotoFile.Local(FileProvider.getUriForFile(app, "si.peldero.facility.fileProvider", it)) }, 0)
        val gallery = AppHost.start(GalleryActivity::class.java, shadowOf(login).nextStartedActivity).get()
        val pager = gallery.findViewById<ViewPager>(R.id.view_pager)
        assertTrue((pager.adapter as GalleryViewPagerAdapter).getItem(0) is GalleryImageFragment)
        // Setting currentItem stands in for the swipe; the video page must then show its player
        // view.
        pager.currentItem = 1
        AppHost.await("video page") { gallery.visible(R.id.player_view) }
        assertTrue((pager.adapter as GalleryViewPagerAdapter).getItem(1) is GalleryVideoFragment)
    }

    @Test
    fun documentDownloadEndsInANotificationThatOpensIt() {
        val main = AppHost.main("supervisor", "letmein")
        // The realm holds the document: uploaded as the app uploads files.
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bind", """{"type":"lostfound","ids_bind":[],"fire_bind":[]}""")
            .addFormDataPart("file", "menu.pdf", "%PDF-1.4 menu".toRequestBody("application/pdf".toMediaType()))
            .build()
        // The file is posted straight to the server with the stored access token, as a multipart
        // form with a bind part and a file part, so the download below fetches a file the server
        // really holds.
        val answer = OkHttpClient().newCall(Request.Builder().url(RealmServer.baseUrl() + "api/v2/files")
            .header("Authorization", prefs.getAccessToken()).post(upload).build()).execute().body!!.string()
        // The answer nests the stored file under userfiles.file, and its id and filename build the
        // UserFile handed to the download.
        val stored = JsonParser.parseString(answer).asJsonObject["userfiles"].asJsonObject["file"].asJsonObject
        val document = UserFile(id = stored["id"].asLong, fileName = stored["filename"].asString, extension = "pdf")
        // Set by the download's completion callback; await polls it, since the download runs
        // asynchronously.
        var done = false
        app.downloadDocument(main, document) { done = true }
        AppHost.await("download") { done }
        // The test expects the download's notification under id 1, titled with the translated
        // success text.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals(TranslationUtil.getString(main, R.string.download_successful), notification.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the intent wrapped in the notification's PendingIntent: a VIEW whose data
        // URI must read back the uploaded bytes.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("%PDF-1.4 menu", app.contentResolver.openInputStream(open.data!!)!!.reader().readText())
    }

    /** Taps the option with that text in the dialog with that tag. */
    private fun FragmentActivity.dialogOption(tag: String, text: String) {
        // Declared outside the await lambda so the match found on the last poll is still there
        // after the wait ends.
        var option: View? = null
        AppHost.await("$text in $tag") {
            // Depth-first search for a TextView whose whole text equals the wanted text; the first
            // match in child order wins.
            fun find(v: View): View? = when {
                v is TextView && v.text.toString() == text -> v
                v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
                else -> null
            }
            // Searches only inside the tagged dialog's own view, so the same text elsewhere on
            // screen is ignored; the result stays null until the dialog is shown, which keeps the
            // wait polling.
            option = (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view?.let { find(it) }
            option != null
        }
        // The label itself may not take clicks, so the search climbs to the nearest clickable
        // ancestor and stops at the top of the view tree.
        while (!option!!.isClickable && option!!.parent is View) option = option!!.parent as View
        option!!.performClick()
    }

    @Test
    fun mediaDialogTakesAVideoThatComesBackCompressedOrPicksMedia() {
        val main = AppHost.main("supervisor", "letmein")
        // Opens the add screen for a FOUND item, started from the logged-in main screen.
        val add = AppHost.start(AddLofoActivity::class.java, AddLofoActivity.getIntent(main, LofoType.FOUND, null)).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)) // the loading overlay fades out
        add.invokeMediaDialog()
        add.dialogOption("media_dialog", TranslationUtil.getString(add, R.string.take_video))
        // The video option launches the camera for a result, and the intent's output URI says
        // where the recording must land.
        val camera = shadowOf(add).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.action)
        val recorded = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The URI's last segment names the file in the app's external files directory; the 4096
        // bytes written there are what the compressed result is later measured against.
        File(app.getExternalFilesDir(null), recorded.lastPathSegment!!).writeBytes(ByteArray(4096) { 7 }) // the camera records
        // The result is returned with the camera's own request intent, so the screen matches it to
        // the request it made.
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        var compressing: Intent? = null
        // The compression screen is requested asynchronously after the result, so the test polls
        // until its intent appears.
        AppHost.await("compression") { compressing = shadowOf(add).nextStartedActivityForResult?.intent; compressing != null }
        val compress = AppHost.start(CompressVideoActivity::class.java, compressing).get()
        AppHost.await("compressed") { compress.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(compress).resultCode)
        // The returned URI must read back all 4096 bytes; only the size is compared.
        assertEquals(4096, app.contentResolver.openInputStream(shadowOf(compress).resultIntent.data!!)!!.readBytes().size)
        // The dialog is opened a second time to check that the library option starts a content
        // picker.
        add.invokeMediaDialog()
        add.dialogOption("media_dialog", TranslationUtil.getString(add, R.string.select_from_media_library))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(add).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun shakeSendsAQuickBugReportWithTheScreenshot() {
        val main = AppHost.main("supervisor", "letmein")
        // A new user is shown the shake intro once; later shakes ask first.
        AppHost.await("shake intro") { main.supportFragmentManager.findFragmentByTag("shakeFeatureDialog") != null }
        // A screen takes no shakes in its first five seconds (compared in whole seconds).
        val opened = System.currentTimeMillis()
        // Waits real wall-clock time, and 6.5 s clears the rule even when it is rounded down:
        // opened at 10.9 s and checked at 17.4 s, the whole seconds give 17 − 10 = 7, which is
        // more than 5.
        AppHost.await("six seconds on the main screen") { System.currentTimeMillis() - opened > 6500 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)) // the loading overlay fades out
        // Simulates a detected shake; a user who has already seen the intro gets the confirmation
        // dialog tapped next.
        main.hearShake()
        main.dialogOption("shakeDetectionDialog", TranslationUtil.getString(main, R.string.yes))
        // Advances the main looper 250 ms so work posted after the tap runs before polling for the
        // started screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        var next: Intent? = null
        AppHost.await("bug report screen") { next = shadowOf(main).nextStartedActivity; next != null }
        val report = AppHost.start(SendQuickBugReportActivity::class.java, next).get()
        report.type(R.id.taskMessageEditText, "The list froze")
        report.click(R.id.send_button)
        AppHost.await("report sent") { report.isFinishing }
        // The report is read back from the Firestore collection the activity names in COLLECTION.
        val query = FirebaseFirestore.getInstance().collection(SendQuickBugReportActivity.COLLECTION).get()
        AppHost.await("report read") { query.isComplete }
        val sent = query.result.documents
        assertEquals("The list froze", sent.single().get("description"))
        // The uploaded screenshot's path must contain the realm and user segment the test expects.
        assertTrue((sent.single().get("image") as String).contains("bug_reports/demo/supervisor_8/"))
    }

    @Test
    fun drawerOpensTheWebPage() {
        val main = AppHost.main("supervisor", "letmein")
        // drawerRow finds the drawer row by its label; tapping SOP opens a screen holding a
        // WebView.
        main.drawerRow("SOP").performClick()
        AppHost.await("web page") { main.findViewById<WebView>(R.id.web_view) != null }
        val url = shadowOf(main.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        // The URL doubles as the failure message, so a wrong address is printed; the page must be
        // loaded with an authCode query.
        assertTrue(url, url.contains("/sops_mobile?authCode="))
    }

    @Test
    fun drawerSwitchTurnsTheFlashlightOn() {
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Registers camera "0" with the CameraManager shadow, so the camera the torch test
        // addresses exists.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val main = AppHost.main("supervisor", "letmein")
        main.drawerRow("Flashlight").findViewById<CompoundButton>(R.id.secondary_navigation_switch).performClick()
        cameras.setTorchMode("0", false) // the platform reports the torch's state to the new callback
        // The shadow's torch state for camera 0 must turn on, and FlashlightUtils must report the
        // flash as enabled.
        AppHost.await("torch on") { shadowOf(cameras).getTorchMode("0") }
        assertTrue(FlashlightUtils.isFlashEnabled())
    }

    @Test
    fun drawerOpensTheIntercomMessenger() {
        val main = AppHost.main("supervisor", "letmein")
        // Not awaited: the messenger must already be open when the tap returns.
        main.drawerRow("Help chat").performClick()
        assertTrue(Intercom.client().isMessengerOpen())
    }
}
