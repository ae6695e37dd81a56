/*
 * Starts process-wide services when the app launches and holds app-wide state that screens and
 * services reach through this application object. onCreate must keep its order: dependency
 * injection fills sharedPreferences and firestoreService, and only then do log handling, the
 * foreground listener and the offline timer read them. Two timer loops publish connectivity levels
 * through the companion relays. A four-second Handler loop escalates offline levels from the last
 * saved online time, and a debounced runnable grades how old the Firestore sync is. The class also
 * mirrors filtered logcat lines into rotating files for upload, clears notifications of removed
 * assignments, wraps analytics calls and downloads documents behind a progress notification.
 */
package si.peldero.facility

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.storage.FirebaseStorage
import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Date

import si.peldero.common.models.UserFile
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getAppPausedTimestampSeconds
import si.peldero.common.preferences.getAppResumedTimestampSeconds
import si.peldero.common.preferences.getFirestoreRealm
import si.peldero.common.preferences.getLoginUsername
import si.peldero.common.preferences.getUserId
import si.peldero.common.preferences.saveAppVersion
import si.peldero.common.preferences.saveOnlineTime
import si.peldero.common.preferences.timeSinceLastFirestoreSynced
import si.peldero.common.preferences.timeSinceLastTimeOnline
import si.peldero.common.utils.LogError
import si.peldero.common.utils.FormatUtils
import si.peldero.common.utils.StringUtils
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.facility.common.BannerState
import si.peldero.facility.dagger.DaggerNetComponent
import si.peldero.facility.dagger.NetComponent
import si.peldero.facility.dagger.NetModule
import si.peldero.facility.dagger.ObservableComponent
import si.peldero.facility.dagger.ObservableModule
import si.peldero.facility.migration.ui.MigrationActivity
import si.peldero.facility.notification.NotificationUtil
import si.peldero.facility.notification.getActiveNotifications
import si.peldero.facility.util.VideoCacheUtil
import si.peldero.facility.util.createIntentForDocument
import si.peldero.facility.util.sizeInKb
import si.peldero.network.api.ChangeType
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.api.FirestoreUtil

import timber.log.Timber

/**
 * Created by the system before any activity or service runs; its fields and companion members are
 * shared by the whole process.
 */
class FacilityApplication : Application() {

    /**
     * Registered with the process lifecycle in onCreate, so forceNetworkPing throws an
     * uninitialized-property error if it is called before that.
     */
    private lateinit var appObserver: ForegroundBackgroundListener

    /**
     * Filled by observableComponent.inject in onCreate, so none of these lateinit fields may be
     * read before that call.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var firestoreService: FacilityFirestoreService
    lateinit var facilityApi: FacilityApi
    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Holds the single live assignment subscription; observeAssignments disposes it before
     * replacing it, and stopObservingAssignments clears it.
     */
    private var assignmentChangesObservable: Disposable? = null

    /**
     * Set by handleLogs and left null if that setup threw, in which case listFiles yields null and
     * the log loops below do nothing.
     */
    private var logsDirectory: File? = null
    /**
     * Target of every appended log line; it is reassigned on rotation, so writers always append to
     * the newest file.
     */
    lateinit var currentLogFile: File

    /**
     * Has one thread, so the notification removals launched on it run one after another.
     */
    val dispatcher = newSingleThreadDispatcher()

    /**
     * Changed only by onNetworkChanged: HIDDEN when isDeviceOnline is true, SHOWN when it is
     * false.
     */
    var bannerState = BannerState.NEUTRAL

    /**
     * Created without a looper argument, so it runs on the looper of the thread that constructs
     * the application; it drives offlineTimeRunnable.
     */
    val checkOfflineTimeHandler = Handler()
    /**
     * Period of the offline check in milliseconds, converted to Long at each post.
     */
    val delay = 4000

    companion object {
        /**
         * Set once in onCreate; reading either component before then throws.
         */
        @JvmStatic
        lateinit var netComponent: NetComponent
        @JvmStatic
        lateinit var observableComponent: ObservableComponent
        /**
         * BehaviorRelay replays the latest level to each new subscriber. Its value is null until
         * the first accept, so every "not equal" check in the escalation passes at the start.
         */
        val checkNetworkTimers = BehaviorRelay.create<OfflineState>()
        val firestoreSyncObserver = BehaviorRelay.create<FirestoreSyncState>()
        /**
         * Read by both timers; it defaults to true, so the app counts as online until this flag is
         * set to false.
         */
        var isDeviceOnline = true
    }

    override fun onCreate() {
        super.onCreate()

        if (BuildConfig.FLAVOR == "jenkinsTest") {
            // Only change shared preferences and add test account if testing in jenkins
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val accountInfo: AbstractAccountInfo = TestAccountsReadOnlyInfo
            accountInfo.setSharedPref(sharedPreferences)

            // The emulators' host is a setting, so runs point it at this machine.
            val emulatorHost = System.getProperty("facility.emulator.host", "10.0.2.2")!!
            // Auth and Firestore both point at emulators on the same host. Firestore also turns
            // off TLS and local persistence, so each run starts with no cached data.
            FirebaseAuth.getInstance().useEmulator(emulatorHost, 9099)
            FirebaseFirestore.getInstance().firestoreSettings = FirebaseFirestoreSettings
                    .Builder()
                    .setHost("$emulatorHost:6060")
                    .setSslEnabled(false)
                    .setPersistenceEnabled(false)
                    .build()
        }

        // Planted before any other logging, so onCreate's own messages reach the tree.
        Timber.plant(ReleaseTree())
        Timber.i("flexkeeping log FacilityApplication onCreate")

        VideoCacheUtil.init(this)

        val config = PRDownloaderConfig.newBuilder().build()
        PRDownloader.initialize(applicationContext, config)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        netComponent = DaggerNetComponent.builder()
                // list of modules that are part of this component need to be created here too
                .netModule(NetModule(this))
                .build()

        observableComponent = netComponent
                .plus(ObservableModule())

        // Must come before handleLogs, the lifecycle observer and the offline timer, because all
        // three read the injected sharedPreferences.
        observableComponent.inject(this)

        handleLogs()

        val drawable = getDrawable(R.drawable.ic_placeholder)
        drawable?.setTint(ContextCompat.getColor(baseContext, R.color.colorPrimaryDark))

        appObserver = ForegroundBackgroundListener(this, sharedPreferences)
        ProcessLifecycleOwner.get().lifecycle.addObserver(appObserver)

        // Starts the offline loop; the runnable reposts itself every delay milliseconds, so this
        // one post keeps it running for the life of the process.
        checkOfflineTimeHandler.postDelayed(offlineTimeRunnable, delay.toLong())

        // While the app is locked for the migration, every screen gives way to the migration screen.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // The type check keeps the migration screen itself from being finished; without
                // it, shouldShow would close and relaunch that screen over and over.
                if (activity !is MigrationActivity && MigrationActivity.shouldShow(activity)) {
                    MigrationActivity.show(activity)
                    activity.finish()
                }
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun onLowMemory() {
        Timber.i("flexkeeping log FacilityApplication onLowMemory")
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        Timber.i("flexkeeping log FacilityApplication onTrimMemory - level: $level")
        super.onTrimMemory(level)
    }

    override fun onTerminate() {
        Timber.i("flexkeeping log FacilityApplication onTerminate")
        super.onTerminate()
    }

    /**
     * Delegates to the lifecycle listener, so it only works after onCreate has run.
     */
    fun forceNetworkPing() {
        appObserver.forcePing()
    }

    /**
     * Uploads every file in the logs folder to Firebase Storage under
     * logs/realm/username_userId/date/android_name and deletes each file once its upload succeeds.
     * The listing is taken before makeNewLogFile, so new lines go to a fresh file that is not part
     * of this batch. A failed upload leaves its file on disk for a later call.
     */
    fun sendLogFiles() {
        try {
            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.reference

            val files = logsDirectory?.listFiles()
            makeNewLogFile()

            files?.forEach { file ->
                val fileUri = Uri.fromFile(file)
                val firestoreFileRef = storageRef.child("logs/" +
                        "${getFirestoreRealm(sharedPreferences)}/" +
                        "${getLoginUsername(sharedPreferences)}_${getUserId(sharedPreferences)}/" +
                        "${FormatUtils.formatDate("yyyy.MM.dd", Date(System.currentTimeMillis()))}/" +
                        "android_${fileUri.lastPathSegment}"
                )

                // The upload runs asynchronously, so both listeners fire after this loop has
                // already returned.
                firestoreFileRef.putFile(fileUri)
                        .addOnSuccessListener { taskSnapshot ->
                            file?.absoluteFile?.delete()
                            Timber.d("sendLogFiles [SUCCESS] - bucket: ${taskSnapshot.metadata?.bucket}; path: ${taskSnapshot.metadata?.path}; sizeBytes: ${taskSnapshot.metadata?.sizeBytes}")
                        }.addOnFailureListener { e ->
                            LogError(e, "Uploading Firestore 'log file' FAILED! Reason: ${e.message}")
                        }
            }
        } catch (exc: Exception) {
        }
    }

    /**
     * Deletes every log file except the one named in preferences, so the file currently being
     * appended to survives.
     */
    fun deleteLogFiles() {
        try {
            val logFileName = getLogFileName()
            val files = logsDirectory?.listFiles()
            files?.forEach { file ->
                if (file.name != logFileName) file?.absoluteFile?.delete()
            }
        } catch (exc: Exception) {
        }
    }

    /**
     * Only builds the File object; the file appears on disk with the first append. Its name is the
     * epoch milliseconds plus .log, and it is saved in preferences so the next launch can resume
     * the same file.
     */
    private fun makeNewLogFile() {
        val fileName = "${System.currentTimeMillis()}.log"
        currentLogFile = File(logsDirectory, fileName)

        sharedPreferences.edit {
            putString("log_file_name", fileName)
        }
    }

    /**
     * Falls back to "log" when no name is stored; handleLogs then finds no such file and starts a
     * new one.
     */
    private fun getLogFileName() : String {
        return sharedPreferences.getString("log_file_name", "log") ?: "log"
    }

    /**
     * Uses app-specific external storage, or internal storage when that is unavailable. It resumes
     * the stored log file unless that file is missing or has reached 1000 KB.
     */
    private fun handleLogs() {
        try {
            val folder = getExternalFilesDir(null) ?: filesDir
            logsDirectory = File(folder, "logs")
            logsDirectory?.mkdirs()

            val existingLogFile = File(logsDirectory, getLogFileName())

            if (!existingLogFile.exists() || existingLogFile.sizeInKb >= 1000) {
                makeNewLogFile()
            } else {
                currentLogFile = existingLogFile
            }

            // Reads logcat on an IO coroutine for as long as the stream stays open, since readLine
            // blocks and returns null only at the end. It keeps only lines carrying the app's log
            // prefix or AndroidRuntime error lines, and rotates once the current file passes 2000
            // KB. A resumed file of 999 KB can therefore keep growing until it passes 2000 KB.
            launchOnIO {
                try {
                    val process = Runtime.getRuntime().exec("logcat")
                    val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
                    var line = ""
                    while (bufferedReader.readLine()?.also { line = it } != null) {
                        if (line.contains("flexkeeping log") || line.contains("E AndroidRuntime: ")) {
                            if (currentLogFile.sizeInKb > 2000) makeNewLogFile()
                            // Each kept line gets a timestamp with zone offset and a " / " prefix.
                            writeLogToFile("${FormatUtils.formatDate("yyyy-MM-dd'T'HH:mm:ssZ", Timestamp.now().toDate())}  /  $line")
                        }
                    }
                } catch (e: IOException) {
                    LogError(e, "flexkeeping log Error occurred while reading system logs. Reason: ${e.message}")
                }
            }
        } catch (e: Exception) {
            LogError(e, "flexkeeping log Error occurred while reading system logs. Reason: ${e.message}")
        }
    }

    // Using FileOutputStream for sequentially writing logs to the file
    // This allows us to write logs in real-time without loading the entire file into memory
    private fun writeLogToFile(message: String) {
        // Append mode keeps earlier lines. The writer is closed after every line, which flushes
        // it, so rotation can switch files between any two lines.
        val fileOutputStream = FileOutputStream(currentLogFile, true)
        val outputStreamWriter = OutputStreamWriter(fileOutputStream)
        outputStreamWriter.append(message)
        outputStreamWriter.append(StringUtils.SEPARATOR)
        outputStreamWriter.close()
    }

    /**
     * Stores "v<code>-<name>"; for example, code 42 and name 1.3 give "v42-1.3". longVersionCode
     * is used from API 28, where it replaces versionCode. If pInfo is null, the text becomes
     * "vnull-null".
     */
    fun setVersionName() {
        val pInfo: PackageInfo? = applicationContext?.packageManager?.getPackageInfo(packageName, 0)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            sharedPreferences.saveAppVersion("v${pInfo?.longVersionCode}-${pInfo?.versionName}")
        } else {
            sharedPreferences.saveAppVersion("v${pInfo?.versionCode}-${pInfo?.versionName}")
        }
    }

    /**
     * Disposing first keeps repeated calls from stacking subscriptions. Only ITEM_REMOVED changes
     * act; other change types and null changed objects are ignored. An error is printed and ends
     * the subscription.
     */
    fun observeAssignments() {
        assignmentChangesObservable?.dispose()
        assignmentChangesObservable = firestoreService
                .assignmentChangedBehaviourRelay
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe({ assignmentChangedObjectReference ->
                    assignmentChangedObjectReference.changedObject?.let { assignment ->
                        when (assignmentChangedObjectReference.changeType) {
                            ChangeType.ITEM_REMOVED -> {
                                launchOn(dispatcher) {
                                    removeSystemNotifications(assignment.id)
                                }
                            }
                            else -> {
                            }
                        }
                    }
                }, { e -> e.printStackTrace() })
    }

    fun stopObservingAssignments() {
        assignmentChangesObservable?.dispose()
        assignmentChangesObservable = null
    }

    /**
     * Looks up the notification ids recorded for this assignment in the default preferences and
     * clears them.
     */
    internal fun removeSystemNotifications(assignmentId: Long) {

        val sharedPrefs = this.let {
            PreferenceManager.getDefaultSharedPreferences(it)
        }

        val notificationIds = sharedPrefs.getActiveNotifications(assignmentId)

        NotificationUtil.clearNotifications(this, notificationIds)
    }

    /**
     * Removing before posting leaves exactly one pending copy of the runnable, so the loop
     * restarts now instead of running twice.
     */
    fun forceGeneralNetworkTimeHandler() {
        checkOfflineTimeHandler.removeCallbacks(offlineTimeRunnable)
        checkOfflineTimeHandler.post(offlineTimeRunnable)
    }

    /**
     * Thresholds in milliseconds of time since the device was last online; offlineTimeRunnable
     * tests them from the largest down.
     */
    enum class OfflineState(val time: Long) {
        ONLINE(0),
        SMALL_BANNER(60000 / 60000),
        BIGGER_BANNER(5 * 60000), // 5 minutes
        SMALL_DIALOG(30 * 60000), // 30 minutes
        BIG_DIALOG(60 * 60000), // 60 minutes
    }
    /**
     * Thresholds in milliseconds, applied to both sync ages in calculateFirestoreSyncState.
     */
    enum class FirestoreSyncState(val time: Long) {
        FIRESTORE_SYNC_ONLINE(0),
        FIRESTORE_SYNC_SMALL_BANNER(3 * 60000), // 3 minutes
        FIRESTORE_SYNC_BIGGER_BANNER(5 * 60000), // 5 minutes
        FIRESTORE_SYNC_SMALL_DIALOG(30 * 60000), // 30 minutes
        FIRESTORE_SYNC_BIG_DIALOG(60 * 60000), // 60 minutes
    }

    /**
     * Tests thresholds from largest to smallest; a level is reached when either the stored
     * last-sync age or the age of FirestoreUtil.syncDocumentTime exceeds it. For example, ages of
     * 10 and 2 minutes: 10 is over 5 but not over 30, so the result is BIGGER_BANNER. The level
     * can move down as well as up. A repeated level is not re-emitted, except ONLINE, which is
     * emitted and logged on every call.
     */
    fun calculateFirestoreSyncState() {
        if (timeSinceLastFirestoreSynced(sharedPreferences) > FirestoreSyncState.FIRESTORE_SYNC_BIG_DIALOG.time
                || timeSinceLastFirestoreSyncDocument() > FirestoreSyncState.FIRESTORE_SYNC_BIG_DIALOG.time) {
            if (firestoreSyncObserver.value != FirestoreSyncState.FIRESTORE_SYNC_BIG_DIALOG) {
                firestoreSyncObserver.accept(FirestoreSyncState.FIRESTORE_SYNC_BIG_DIALOG)
                Timber.i("flexkeeping log Firestore Sync state FirestoreSyncState.FIRESTORE_SYNC_BIG_DIALOG")
                FirebaseAnalytics.getInstance(this).logEvent(FirestoreSyncState.FIRESTORE_SYNC_BIG_DIALOG.name, null)
            }
        } else if (timeSinceLastFirestoreSynced(sharedPreferences) > FirestoreSyncState.FIRESTORE_SYNC_SMALL_DIALOG.time
                || timeSinceLastFirestoreSyncDocument() > FirestoreSyncState.FIRESTORE_SYNC_SMALL_DIALOG.time) {
            if (firestoreSyncObserver.value != FirestoreSyncState.FIRESTORE_SYNC_SMALL_DIALOG) {
                firestoreSyncObserver.accept(FirestoreSyncState.FIRESTORE_SYNC_SMALL_DIALOG)
                Timber.i("flexkeeping log Firestore Sync state FirestoreSyncState.FIRESTORE_SYNC_SMALL_DIALOG")
                FirebaseAnalytics.getInstance(this).logEvent(FirestoreSyncState.FIRESTORE_SYNC_SMALL_DIALOG.name, null)
            }
        } else if (timeSinceLastFirestoreSynced(sharedPreferences) > FirestoreSyncState.FIRESTORE_SYNC_BIGGER_BANNER.time
                || timeSinceLastFirestoreSyncDocument() > FirestoreSyncState.FIRESTORE_SYNC_BIGGER_BANNER.time) {
            if (firestoreSyncObserver.value != FirestoreSyncState.FIRESTORE_SYNC_BIGGER_BANNER) {
                firestoreSyncObserver.accept(FirestoreSyncState.FIRESTORE_SYNC_BIGGER_BANNER)
                Timber.i("flexkeeping logFirestore Sync state FirestoreSyncState.FIRESTORE_SYNC_BIGGER_BANNER")
                FirebaseAnalytics.getInstance(this).logEvent(FirestoreSyncState.FIRESTORE_SYNC_BIGGER_BANNER.name, null)
            }
        } else if (timeSinceLastFirestoreSynced(sharedPreferences) > FirestoreSyncState.FIRESTORE_SYNC_SMALL_BANNER.time
            || timeSinceLastFirestoreSyncDocument() > FirestoreSyncState.FIRESTORE_SYNC_SMALL_BANNER.time) {
            if (firestoreSyncObserver.value != FirestoreSyncState.FIRESTORE_SYNC_SMALL_BANNER) {
                firestoreSyncObserver.accept(FirestoreSyncState.FIRESTORE_SYNC_SMALL_BANNER)
                Timber.i("flexkeeping log Firestore Sync state FirestoreSyncState.SMALL_BANNER")
                FirebaseAnalytics.getInstance(this).logEvent(FirestoreSyncState.FIRESTORE_SYNC_SMALL_BANNER.name, null)
            }
        } else {
            firestoreSyncObserver.accept(FirestoreSyncState.FIRESTORE_SYNC_ONLINE)
            Timber.i("flexkeeping log Firestore Sync state Online")
            FirebaseAnalytics.getInstance(this).logEvent(FirestoreSyncState.FIRESTORE_SYNC_ONLINE.name, null)
        }
    }

    /**
     * Milliseconds between now and the time FirestoreUtil recorded for the sync document.
     */
    private fun timeSinceLastFirestoreSyncDocument() : Long {
        return Timestamp.now().toDate().time - FirestoreUtil.syncDocumentTime
    }

    /**
     * Main-looper handler used only to debounce firestoreConnectionRunnable.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Recomputes bannerState from isDeviceOnline, restarts the offline loop at once and schedules
     * the sync check one second later. Removing the pending runnable first means a burst of
     * changes leads to a single check, 1 s after the last change.
     */
    fun onNetworkChanged() {
        Timber.i(" on network changed : Firestore Sync state Time since last time synced: ${timeSinceLastFirestoreSynced(sharedPreferences)}")

        if (bannerState != BannerState.HIDDEN && isDeviceOnline) {
            bannerState = BannerState.HIDDEN
        } else if (!isDeviceOnline && bannerState != BannerState.SHOWN) {
            bannerState = BannerState.SHOWN
        }

        forceGeneralNetworkTimeHandler()
        handler.removeCallbacks(firestoreConnectionRunnable)
        handler.postDelayed(firestoreConnectionRunnable, 1000)
    }

    /**
     * Created lazily on first use by onCreate. While online, it refreshes the saved online time,
     * so sinceOnline stays near zero and ONLINE is published on every tick. While offline, it only
     * escalates: each branch skips when the relay already holds that level or a higher one. For
     * example, offline for 40 minutes with SMALL_DIALOG shown: that is not over 60 minutes, and
     * every lower branch excludes SMALL_DIALOG, so nothing is published. Coming back online
     * publishes ONLINE, which resets the ladder.
     */
    private val offlineTimeRunnable: Runnable by lazy { Runnable {
        if (isDeviceOnline) {
            sharedPreferences.saveOnlineTime(System.currentTimeMillis())
        }

        val sinceOnline = sharedPreferences.timeSinceLastTimeOnline()

        if (isDeviceOnline) {
            checkNetworkTimers.accept(OfflineState.ONLINE)
            Timber.i("Device network status: ${OfflineState.ONLINE.name}")
        } else if (!isDeviceOnline) {
            if (sinceOnline > OfflineState.BIG_DIALOG.time && checkNetworkTimers.value != OfflineState.BIG_DIALOG) {
                checkNetworkTimers.accept(OfflineState.BIG_DIALOG)
                FirebaseAnalytics.getInstance(this).logEvent("OFFLINE_BIG_DIALOG_SHOWN", null)
                Timber.i("Device network status: ${OfflineState.BIG_DIALOG.name}")
            } else if (sinceOnline > OfflineState.SMALL_DIALOG.time
                && checkNetworkTimers.value != OfflineState.SMALL_DIALOG
                && checkNetworkTimers.value != OfflineState.BIG_DIALOG) {
                checkNetworkTimers.accept(OfflineState.SMALL_DIALOG)
                FirebaseAnalytics.getInstance(this).logEvent("OFFLINE_SMALL_DIALOG_SHOWN", null)
                Timber.i("Device network status: ${OfflineState.SMALL_DIALOG.name}")
            } else if (sinceOnline> OfflineState.BIGGER_BANNER.time
                && checkNetworkTimers.value != OfflineState.BIGGER_BANNER
                && checkNetworkTimers.value != OfflineState.BIG_DIALOG
                && checkNetworkTimers.value != OfflineState.SMALL_DIALOG) {
                checkNetworkTimers.accept(OfflineState.BIGGER_BANNER)
                FirebaseAnalytics.getInstance(this).logEvent("OFFLINE_BIG_BANNER_SHOWN", null)
                Timber.i("Device network status: ${OfflineState.BIGGER_BANNER.name}")
            } else if (sinceOnline > OfflineState.SMALL_BANNER.time
                && checkNetworkTimers.value != OfflineState.SMALL_BANNER
                && checkNetworkTimers.value != OfflineState.BIGGER_BANNER
                && checkNetworkTimers.value != OfflineState.BIG_DIALOG
                && checkNetworkTimers.value != OfflineState.SMALL_DIALOG) {
                checkNetworkTimers.accept(OfflineState.SMALL_BANNER)
                Timber.i("Device network status: ${OfflineState.SMALL_BANNER.name}")
            }
        }

        // Re run the handler check every delay milliseconds, for example 4 seconds
        checkOfflineTimeHandler.postDelayed(offlineTimeRunnable, delay.toLong())
    } }

    /**
     * Grades Firestore sync after a network change, using the saved pause and resume times in
     * seconds. Within 120 s of a pause, it grades normally. Otherwise, within 60 s of a resume, it
     * publishes ONLINE without grading; in all other cases it grades. For example, paused 300 s
     * ago and resumed 30 s ago: the first test fails and the second passes, so the result is
     * ONLINE.
     */
    private var firestoreConnectionRunnable: Runnable = Runnable {
        Timber.i("$ Firestore Sync state Time since last time synced: ${timeSinceLastFirestoreSynced(sharedPreferences)}")
        Timber.i("$ Firestore synced time : ${Timestamp.now().toDate().time - FirestoreUtil.syncDocumentTime}")

        if (Timestamp.now().seconds - sharedPreferences.getAppPausedTimestampSeconds() < 120) {
            calculateFirestoreSyncState()
            Timber.i("firestoreConnectionRunnable less then 2 minutes from paused: ${sharedPreferences.getAppPausedTimestampSeconds()}")
        } else if (Timestamp.now().seconds - sharedPreferences.getAppResumedTimestampSeconds() < 60) {
            firestoreSyncObserver.accept(FirestoreSyncState.FIRESTORE_SYNC_ONLINE)
            Timber.i("firestoreConnectionRunnable less then one minute from resumed: ${sharedPreferences.getAppResumedTimestampSeconds()}")
        } else {
            calculateFirestoreSyncState()
            Timber.i("firestoreConnectionRunnable else")
        }
    }

    /**
     * Cuts values longer than 35 characters down to their first 35, so a 40-character value loses
     * its last 5; null passes through unchanged.
     */
    fun setAnalyticsUserProperty(key: String, value: String?) {
        firebaseAnalytics.setUserProperty(key, value?.let { if (it.length > 35) it.substring(0, 35) else it })
    }

    /**
     * Passes the event straight to Firebase Analytics.
     */
    fun logAnalyticsEvent(action: String, bundle: Bundle? = null) {
        firebaseAnalytics.logEvent(action, bundle)
    }

    /**
     * Builds the bundle from the optional type and sub_type, then lets the caller fill a separate
     * bundle that is merged last, so its keys override type or sub_type of the same name. An empty
     * result is sent as null, meaning an event with no parameters.
     */
    fun logAnalyticsEvent(
            analyticsAction: AnalyticsKeys.Action,
            type: AnalyticsKeys.Type? = null,
            subType: AnalyticsKeys.SubType? = null,
            function: ((bundle: Bundle) -> Unit)? = null) {

        val bundle = Bundle()

        if (type != null) {
            bundle.putString("type", type.type)
        }

        if (subType != null) {
            bundle.putString("sub_type", subType.subType)
        }

        if (function != null) {
            val customBundle = Bundle()
            function.invoke(customBundle)

            bundle.putAll(customBundle)
        }

        firebaseAnalytics.logEvent(
                analyticsAction.action,
                if (bundle.isEmpty) null else bundle)

        Timber.i("flexkeeping log logAnalyticsEvent - event: ${analyticsAction.action}, bundle: $bundle")
    }

    /**
     * True only when fileName resolves, after canonicalization, to a direct child of folder.
     * "report.pdf" passes. "../x" resolves outside the folder and "sub/x" has sub as its parent,
     * so both fail, as do null, empty names and paths whose canonical form cannot be read.
     */
    private fun isInsideFolder(folder: File, fileName: String?): Boolean {
        if (fileName.isNullOrEmpty()) return false
        return try {
            val base = folder.canonicalFile
            val target = File(base, fileName).canonicalFile
            target.parentFile == base
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Shows a progress notification, checks the file name, then downloads into filesDir/documents
     * with the access token as the Authorization header. Every state reuses notification id 1, so
     * each update replaces the same notification, and two downloads running at once share it.
     */
    fun downloadDocument(activity: Activity, userFile: UserFile, onComplete: (userFile: UserFile) -> Unit) {
        val downloadingTitle = TranslationUtil.getString(activity, R.string.downloading)
        val downloadCompleteTitle = TranslationUtil.getString(activity, R.string.download_successful)
        val downloadCompleteText = TranslationUtil.getString(activity, R.string.file_download_complete)
        val downloadErrorTitle = TranslationUtil.getString(activity, R.string.download_error)
        val downloadErrorText = TranslationUtil.getString(activity, R.string.file_download_error)

        val notificationManager = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26; creating a channel that already exists with the same
        // settings changes nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = android.app.NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel("notification download", "download", importance)
            notificationChannel.description = "downloader"

            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notificationBuilder = NotificationCompat.Builder(this, "notification download")
        notificationBuilder.setSmallIcon(R.drawable.ic_download)
        notificationBuilder.setContentTitle(downloadingTitle)
        notificationBuilder.setContentText(String.format("%s %s", downloadingTitle, userFile.fileName))
        notificationBuilder.priority = NotificationCompat.PRIORITY_DEFAULT

        val notification = notificationBuilder.build()
        notificationManager.notify(1, notification)

        val intent = activity.createIntentForDocument(userFile)

        // Built before the download so the completion notification can open the document through
        // it.
        val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val folder = File(this.filesDir, "documents")
        // mkdir creates only the last level, which is enough here because filesDir already exists;
        // when the folder is already there, it simply returns false.
        folder.mkdir()

        // Rejects names that would land outside documents before any network request is made, and
        // turns the progress notification into an error notification.
        if (!isInsideFolder(folder, userFile.fileName)) {
            // Starting the builder from the progress notification keeps its icon, channel and
            // priority, so only the title and text change.
            val notificationBuilder2 = NotificationCompat.Builder(this@FacilityApplication, notification)
            notificationBuilder2.setContentTitle(downloadErrorTitle)
            notificationBuilder2.setContentText(String.format("%s %s", downloadErrorText, userFile.fileName))

            val notification2 = notificationBuilder2.build()
            notificationManager.notify(1, notification2)

            Timber.i("flexkeeping log Downloader onError - invalid file name")
            return
        }

        PRDownloader
                .download(userFile.getFullUrl(this.sharedPreferences),
                        folder.absolutePath,
                        userFile.fileName)
                .setHeader("Authorization", getAccessToken(sharedPreferences))
                .build()
                .setOnStartOrResumeListener { }
                .setOnPauseListener { }
                .setOnCancelListener { }
                .setOnProgressListener { progress ->

                }
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        val notificationBuilder2 = NotificationCompat.Builder(this@FacilityApplication, notification)
                        notificationBuilder2.setContentTitle(downloadCompleteTitle)
                        notificationBuilder2.setContentText("$downloadCompleteText: ${userFile.fileName}")
                        notificationBuilder2.setContentIntent(pending)

                        val notification2 = notificationBuilder2.build()
                        // onComplete runs before the success notification is posted.
                        onComplete(userFile)

                        notificationManager.notify(1, notification2)

                        Timber.i("flexkeeping log Downloader onDownloadCompleted")
                    }

                    override fun onError(error: Error) {
                        val notificationBuilder2 = NotificationCompat.Builder(this@FacilityApplication, notification)
                        notificationBuilder2.setContentTitle(downloadErrorTitle)
                        notificationBuilder2.setContentText(String.format("%s %s", downloadErrorText, userFile.fileName))

                        val notification2 = notificationBuilder2.build()
                        notificationManager.notify(1, notification2)

                        Timber.i("flexkeeping log Downloader onError")
                    }
                })
    }
}
