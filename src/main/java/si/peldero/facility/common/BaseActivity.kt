package si.peldero.facility.common

import android.animation.LayoutTransition
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import androidx.preference.PreferenceManager
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.rxrelay2.BehaviorRelay
import com.squareup.seismic.ShakeDetector
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.android.asCoroutineDispatcher
import si.peldero.common.models.Assignment
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.preferences.getAccessTokenExpiration
import si.peldero.common.preferences.getApiRealm
import si.peldero.common.preferences.getApiUrl
import si.peldero.common.preferences.getDefaultFacilityName
import si.peldero.common.preferences.getFirestoreRealm
import si.peldero.common.preferences.getLanguageLocale
import si.peldero.common.preferences.getLoginUsername
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.hasRealmAndAccessToken
import si.peldero.common.preferences.isCloudAPI
import si.peldero.common.preferences.saveTimeSinceDialogPopup
import si.peldero.common.preferences.timeSinceLastShownDialog
import si.peldero.common.preferences.wasUserAlreadyShownShakeDialog
import si.peldero.common.throwable.FlexDeactivatedUserException
import si.peldero.common.throwable.FlexDeactivatedUserOnFacilityException
import si.peldero.common.throwable.FlexFirestoreException
import si.peldero.common.utils.MyContextWrapper
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.generateAttachmentFile
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.withMainContext
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.ScreenshotLib
import si.peldero.facility.SendQuickBugReportActivity
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.common.dialog.LoadingDialog
import si.peldero.facility.login.LoginActivity
import si.peldero.facility.main.MainActivity
import si.peldero.facility.notification.NotificationUtil
import si.peldero.facility.spaces.filter.SpaceFilterUtil
import si.peldero.facility.ui.TranslationTextView
import si.peldero.facility.util.FlashlightUtils
import si.peldero.facility.util.IntercomUtil
import si.peldero.facility.util.dip
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.showIf
import si.peldero.facility.util.showMessageDialog
import si.peldero.facility.util.showYesNoDialog
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.api.FirestoreUtil
import si.peldero.network.mvp.MvpView
import si.peldero.network.upload.UploadManager
import timber.log.Timber

abstract class BaseActivity : AppCompatActivity(), ShakeDetector.Listener, PermissionsHandler, MvpView,
    FragmentResultListener {

    /**
     * Pending-operation callbacks required by PermissionsHandler; both start unset.
     */
    override var pendingOpInsufficient: (() -> Unit)? = null
    override var pendingOpSufficient: (() -> Unit)? = null

    companion object {}


    /**
     * Set in onCreate and handed to the shake detector on every onResume; reading it before
     * onCreate throws, as it is lateinit.
     */
    lateinit var sensorManager: SensorManager
    /**
     * Reports shakes to hearShake through this class's ShakeDetector.Listener; its sensitivity is
     * set in onCreate, it is started in onResume and it is stopped in onPause.
     */
    val sd = ShakeDetector(this)
    /**
     * Epoch seconds of the last accepted shake. Because it starts at construction time, hearShake
     * ignores any shake in the first 5 seconds after the activity is created.
     */
    var lastTimeBugReport = Timestamp.now().seconds


    private var calendar = Calendar.getInstance()
    /**
     * Written by startLoading and read by stopLoading when it computes how long to wait before
     * hiding the overlay.
     */
    private var loadingStartTime = calendar.timeInMillis
    /**
     * Last hide delay computed by stopLoading, in milliseconds, clamped so it is never negative.
     */
    var CALCULATED_DELAY = 0L

    val TIME_PERIOD_TO_CHECK_NETWORK = 5000L

    var LOADING_DELAY = 700L  // in milliseconds

    /**
     * Lottie progress from which startLoading plays the animation; stopLoading resets the view's
     * progress to 0 but leaves this field as it is.
     */
    var progressbar = 0f

    /**
     * Thresholds in milliseconds. TIME_DIFFERENCE_FOR_SMALL_DIALOG is compared with
     * sharedPreferences.timeSinceLastShownDialog(), so a new small no-network dialog needs that
     * value above 100 000.
     */
    val TIME_DIFFERENCE_FOR_BIGGER_BANNER = 3000 * 10 // 30 sec
    val TIME_DIFFERENCE_FOR_SMALL_DIALOG = 1000 * 100 // 100 sec
    val TIME_DIFFERENCE_FOR_FULL_SCREEN_DIALOG = 1000 * 200 // 200 sec

    /**
     * Handler on the thread that builds the activity, the main thread. Banner runnables are posted
     * here, and removeCallbacks on it is how a pending banner update is replaced or cancelled.
     */
    private val handler = Handler()
    /**
     * Coroutine dispatcher backed by a Handler; it is used only through invokeOnTimeout to
     * schedule the token-expiry logout.
     */
    private val handlerDispatcher = Handler().asCoroutineDispatcher("logout_timer")

    /**
     * Injected in onCreate through injectDependencies; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var sharedPreferences: SharedPreferences

    @Inject
    lateinit var uploadManager: UploadManager

    /**
     * Handle of the pending expiry-logout timer. onStop disposes and clears it, so a stopped
     * screen never logs out on its own timer and the next onStart schedules a fresh one.
     */
    private var logoutDisposable: DisposableHandle? = null

    /**
     * Last list received from the urgent-assignment relay. It is kept so that
     * invalidateUrgentAssignmentHolder can redraw the holder without waiting for a new emission.
     */
    private var urgentAssignments = mutableListOf<Assignment>()
    private var urgentAssignmentSubscription: Disposable? = null

    /**
     * Shared by the Firestore sync and network subscriptions. The network handler reads it to
     * choose between the green connected banner and running the Firestore banner logic again.
     */
    private var firestoreSyncState = FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_ONLINE

    /**
     * Hides the banner after the green connected message. Every network emission removes this
     * runnable, so a hide that is still pending cannot blank a newer red offline banner.
     */
    private val hideNetworkBannerRunnable = Runnable {
        if (findViewById<TranslationTextView>(R.id.network_state) != null) {
            findViewById<TranslationTextView>(R.id.network_state).visibility = View.GONE
        }
    }

    /**
     * Applies firestoreSyncState to the UI after the delay chosen in setFirestoreStateBanner. It
     * does nothing when the layout has no banner or the screen is the bug-report screen. On
     * LoginActivity it only hides the banner, and only while the device is online. Elsewhere: out
     * of sync and online shows an orange banner for the two banner states, or adds the small or
     * big dialog if its tag is absent. Out of sync and offline with a banner state removes the
     * Firestore dialogs and leaves the network banner alone. In sync, it shows the green banner
     * when online and removes the Firestore dialogs.
     */
    var firestoreBannerAndDialogsRunnable = Runnable {
        if (findViewById<TranslationTextView>(R.id.network_state) != null && this !is SendQuickBugReportActivity) {
            if (this is LoginActivity && FacilityApplication.isDeviceOnline) {
                findViewById<TranslationTextView>(R.id.network_state).visibility = View.GONE
                findViewById<TranslationTextView>(R.id.network_state_title).visibility = View.GONE
            } else {
                if (this !is LoginActivity) {
                    Timber.i("flexkeeping log STATE BANNER: setFirestoreStateBannerRUNNABLE: $firestoreSyncState")
                    if (firestoreSyncState != FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_ONLINE) {
                        if (FacilityApplication.isDeviceOnline) {
                            if (firestoreSyncState == FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_SMALL_BANNER ||
                                firestoreSyncState == FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_BIGGER_BANNER
                            ) {
                                findViewById<TranslationTextView>(R.id.network_state).visibility = View.VISIBLE

                                findViewById<TranslationTextView>(R.id.network_state).setBackgroundColor(
                                    ContextCompat.getColor(
                                        this, R.color.md_deep_orange_400
                                    )
                                )
                                findViewById<TranslationTextView>(R.id.network_state_title).visibility = View.GONE
                                findViewById<TranslationTextView>(R.id.network_state).setPadding(
                                    dip(8), dip(8),
                                    dip(8), dip(8)
                                )
                                findViewById<TranslationTextView>(R.id.network_state).text =
                                    getString(R.string.firestore_out_of_sync_banner_message)
                                // A banner state takes down any sync dialog, so when the state
                                // drops from a dialog state to a banner state, the dialog
                                // disappears.
                                removeFirestoreDialogs()
                                Timber.i("flexkeeping log STATE BANNER: setFirestoreStateBannerRUNNABLE inside FIRESTORE_SYNC_SMALL_BANNER || FIRESTORE_SYNC_BIGGER_BANNER: $firestoreSyncState")
                            } else if (firestoreSyncState == FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_SMALL_DIALOG
                                && !doesSmallNoFirestoreSyncDialogAlreadyExists()
                            ) {

                                // The Firestore suffix keeps this tag apart from the network small
                                // dialog of the same activity, which uses the plain
                                // SmallNoWifiDialog tag.
                                val dialog = SmallNoWifiDialog()
                                val transaction = supportFragmentManager.beginTransaction()

                                transaction.add(dialog, "$localClassName-SmallNoWifiDialogFirestore")
                                // commitAllowingStateLoss does not throw if the activity's state
                                // has already been saved, but the added dialog may then be lost.
                                transaction.commitAllowingStateLoss()
                                // Stamps the same popup time that the network small dialog checks
                                // against TIME_DIFFERENCE_FOR_SMALL_DIALOG, so showing a Firestore
                                // dialog also holds back the network one.
                                saveTimeSinceDialogPopup(sharedPreferences, System.currentTimeMillis())

                                Timber.i("flexkeeping log STATE BANNER: setFirestoreStateBannerRUNNABLE inside FIRESTORE_SYNC_SMALL_DIALOG: $firestoreSyncState")

                            } else if (firestoreSyncState == FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_BIG_DIALOG && !doesBigNoFirestoreSyncDialogAlreadyExists()) {

                                // Unlike the small dialog, adding the big dialog does not update
                                // the saved popup time.
                                val dialog = BigWifiDialog()
                                val transaction = supportFragmentManager.beginTransaction()

                                transaction.add(dialog, "$localClassName-BigNoWifiDialogFirestore")
                                transaction.commitAllowingStateLoss()

                                Timber.i("flexkeeping log STATE BANNER: setFirestoreStateBannerRUNNABLE inside FIRESTORE_SYNC_BIG_DIALOG: $firestoreSyncState")

                            }
                        } else {
                            // While offline, a banner state only removes Firestore dialogs; the
                            // red network banner from the network subscription stays visible.
                            if (firestoreSyncState == FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_SMALL_BANNER ||
                                firestoreSyncState == FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_BIGGER_BANNER
                            ) {
                                removeFirestoreDialogs()
                                Timber.i("flexkeeping log STATE BANNER: setFirestoreStateBannerRUNNABLE inside FIRESTORE_SYNC_SMALL_BANNER || FIRESTORE_SYNC_BIGGER_BANNER is device online = false: $firestoreSyncState")
                            }
                        }
                    } else {
                        Timber.i("flexkeeping log STATE BANNER: setFirestoreStateBannerRUNNABLE inside FIRESTORE_SYNC_ONLINE: $firestoreSyncState")
                        if (FacilityApplication.isDeviceOnline) {
                            // The green banner appears only when the device is online, so an
                            // offline device keeps its red banner even after sync reports online.
                            transitionToGreenBannerThenRemove()
                        }
                        removeFirestoreDialogs()
                    }
                }
            }
        }
    }

    /**
     * Reassigned on every onResume and disposed in onPause, so each resume holds exactly one live
     * subscription.
     */
    lateinit var firestoreSyncSubscription: Disposable

    /**
     * Removes both Firestore-sync dialogs by their tags with a plain commit. The network dialogs,
     * whose tags lack the Firestore suffix, are left in place.
     */
    private fun removeFirestoreDialogs() {
        Timber.i("flexkeeping log STATE BANNER: removeFirestoreDialogs: $firestoreSyncState")

        if (doesSmallNoFirestoreSyncDialogAlreadyExists()) {
            supportFragmentManager.findFragmentByTag("$localClassName-SmallNoWifiDialogFirestore")?.let {
                supportFragmentManager.beginTransaction().run {
                    remove(it)
                    commit()
                }
            }
        }
        if (doesBigNoFirestoreSyncDialogAlreadyExists()) {
            supportFragmentManager.findFragmentByTag("$localClassName-BigNoWifiDialogFirestore")?.let {
                supportFragmentManager.beginTransaction().run {
                    remove(it)
                    commit()
                }
            }
        }

    }

    /**
     * Clears the session keys with commit(), which writes synchronously, so they are gone before
     * LoginActivity starts.
     */
    fun removeSharedPrefLogin(isChangeRealmLogout: Boolean = false) {
        sharedPreferences.edit().also {
            it.remove("pref_default_facility_id")
            it.remove("pref_uuid")
            it.remove("pref_firestore_realm")
            it.remove("pref_should_login")
            it.remove("unsent_attachments")
            it.remove("file_request_data")
            it.remove("pref_active_notifications")

            // A realm-change logout keeps the user's name, id and access token and drops only the
            // facility, realm, notification and pending-upload data.
            if (isChangeRealmLogout.not()) {
                it.remove("pref_first_name")
                it.remove("pref_last_name")
                it.remove(
                    "pref_user_id"
                )
                it.remove("access_token")
                it.remove("access_token_expiration")
            }
        }.commit()
    }

    /**
     * Tags are prefixed with localClassName, so each activity only sees its own dialogs. These
     * four checks guard against adding a duplicate and gate the removals.
     */
    fun doesSmallNoWifiDialogAlreadyExists(): Boolean =
        supportFragmentManager.findFragmentByTag("$localClassName-SmallNoWifiDialog") != null

    fun doesSmallNoFirestoreSyncDialogAlreadyExists(): Boolean =
        supportFragmentManager.findFragmentByTag("$localClassName-SmallNoWifiDialogFirestore") != null

    fun doesBigNoFirestoreSyncDialogAlreadyExists(): Boolean =
        supportFragmentManager.findFragmentByTag("$localClassName-BigNoWifiDialogFirestore") != null

    fun doesBigNoWifiDialogAlreadyExists(): Boolean =
        supportFragmentManager.findFragmentByTag("$localClassName-BigNoWifiDialog") != null

    /**
     * This runs before onCreate, so the injected preferences are not ready yet; it reads the
     * default preferences itself. It wraps the context in the saved locale only when
     * pref_user_lang exists and otherwise keeps the system locale.
     */
    override fun attachBaseContext(newBase: Context) {
        if (PreferenceManager.getDefaultSharedPreferences(newBase.applicationContext).contains("pref_user_lang")) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(newBase.applicationContext)
            super.attachBaseContext(MyContextWrapper.wrap(newBase, prefs.getLanguageLocale()))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    /**
     * Stores the state and reschedules the banner runnable, first cancelling any pending one so
     * only the latest state is applied. A return to online is applied after 1 s and any other
     * state after 4 s. For example, if SMALL_BANNER is followed by ONLINE within 4 s, the orange
     * banner never appears.
     */
    fun setFirestoreStateBanner(firestoreState: FacilityApplication.FirestoreSyncState) {
        firestoreSyncState = firestoreState
        Timber.i("flexkeeping log STATE BANNER: setFirestoreStateBanner: $firestoreSyncState")
        handler.removeCallbacks(firestoreBannerAndDialogsRunnable)
        if (firestoreState == FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_ONLINE) {
            handler.postDelayed(firestoreBannerAndDialogsRunnable, 1000L)
        } else {
            handler.postDelayed(firestoreBannerAndDialogsRunnable, 4000L)
        }
    }

    /**
     * Shows a non-cancelable dialog tagged logout_error_dialog that carries the cause; when it is
     * answered, onFragmentResult rethrows that cause. If the activity is finishing, no dialog is
     * shown and a Crashlytics record is written instead.
     */
    override fun showLogoutError(cause: Throwable) {
        cause.printStackTrace()
        if (isFinishing.not()) supportFragmentManager.showMessageDialog(
            "logout_error_dialog",
            R.string.Error,
            R.string.There_was_an_issue_with_data_and_because_of_that_application_has_crashed__If_this_happens_regularly_please_contact_our_support_,
            extras = Bundle().apply { putSerializable("logout_cause", cause) },
            isCancelable = false)
        else FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Activity is finishing. $this"))
        stopLoading()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logActivityState("onCreate", savedInstanceState)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT //Disables orientation change

        // The soft keyboard neither resizes nor pans the window.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // Sensitivity value passed to ShakeDetector, which then calls hearShake.
        sd.setSensitivity(30)
        // Runs inside super.onCreate of subclasses, so the injected fields are set by the time a
        // subclass's onCreate continues after its super call.
        injectDependencies()
    }

    /**
     * Subclasses may override this to inject through their own component. The default call has
     * BaseActivity as its static type, so Dagger fills only the fields declared here.
     */
    open fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
    }

    /**
     * Handles only request keys shaped dialog-<tag>-result_request whose result carries a
     * FlexMessageDialog.Option. For example, dialog-shakeDetectionDialog-result_request gives the
     * tag shakeDetectionDialog. Tags not handled here go to onMessageDialogResult.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        if (Regex("dialog-.*-result_request").matches(requestKey).not()) return

        (result.getSerializable("result_option") as? FlexMessageDialog.Option)?.let { resultOption ->
            val additionalArgs: Bundle? = result.getBundle("additional_args")
            // logout_error_dialog rethrows its stored cause, which propagates out of the
            // fragment-result callback as an uncaught exception; if no cause is stored, the
            // handler just returns.
            with(requestKey.removePrefix("dialog-").removeSuffix("-result_request")) {
                when (this) {
                    "logout_error_dialog" -> throw additionalArgs?.getSerializable("logout_cause") as? Throwable
                        ?: return

                    "handle_logout_error_dialog" -> {
                        // Data is cleared before the cause is examined, so the user ends up logged
                        // out on every path. A non-fatal FlexFirestoreException is recorded and
                        // the user is sent to LoginActivity; any other cause is rethrown.
                        clearData(additionalArgs?.getBoolean("should_change_realm") ?: false)


                        (additionalArgs?.getSerializable("logout_cause") as? Throwable)?.let { throwable ->
                            if (throwable is FlexFirestoreException && !throwable.fatal) {
                                recordNonFatalException(throwable)
                                startActivity(Intent(this@BaseActivity, LoginActivity::class.java))
                                finish()
                            } else throw throwable
                        }
                    }
                    "shakeDetectionDialog" -> when (resultOption) {

                        FlexMessageDialog.Option.YES -> {
                            // The shake dialog was shown as non-cancelable, so it is made
                            // cancelable before it is dismissed.
                            with(supportFragmentManager.findFragmentByTag("shakeDetectionDialog") as DialogFragment) {
                                isCancelable = true
                                dismiss()
                            }
                            (application as FacilityApplication).logAnalyticsEvent(AnalyticsKeys.Action.SHAKE, AnalyticsKeys.Type.SHAKE_DIALOG_YES_CLICKED)
                            // Only YES goes on to the screenshot and report; any other option just
                            // closes the dialog and logs the choice.
                            goToQuickReport()
                        }
                        else -> {
                            with(supportFragmentManager.findFragmentByTag("shakeDetectionDialog") as DialogFragment) {
                                isCancelable = true
                                dismiss()
                            }
                            (application as FacilityApplication).logAnalyticsEvent(AnalyticsKeys.Action.SHAKE, AnalyticsKeys.Type.SHAKE_DIALOG_NO_CLICKED)
                        }
                    }
                    else -> onMessageDialogResult(this, resultOption, additionalArgs, result)
                }
            }
        }


    }

    /**
     * Hook for subclasses to handle their own message-dialog results; it receives the tag taken
     * from the request key plus the raw result bundle.
     */
    open fun onMessageDialogResult(tag: String, resultOption: FlexMessageDialog.Option, additionalArgs: Bundle?, result: Bundle) {}

    /**
     * Shows the teal-green connected message and schedules hideNetworkBannerRunnable to hide it 3
     * s later. It looks up both banner views without null checks.
     */
    private fun transitionToGreenBannerThenRemove() {
        findViewById<TranslationTextView>(R.id.network_state_title).visibility = View.GONE

        findViewById<TranslationTextView>(R.id.network_state).setPadding(
            dip(8), dip(8),
            dip(8), dip(8)
        )
        findViewById<TranslationTextView>(R.id.network_state).setBackgroundColor(
            ContextCompat.getColor(
                baseContext,
                R.color.teal_green
            )
        )
        findViewById<TranslationTextView>(R.id.network_state).text =
            TranslationUtil.getString(this, R.string.client_network_connected)

        handler.postDelayed(hideNetworkBannerRunnable, 3000L)
    }

    /**
     * Subscribes to the relay. A BehaviorRelay replays its latest list to new subscribers, so the
     * holder fills at once if a value already exists. An error falls back to an empty list, which
     * hides the holder under the default onShowUrgentAssignments.
     */
    fun setUrgentAssignmentListener(urgentAssignmentsObservable: BehaviorRelay<List<Assignment>>) {
        urgentAssignmentSubscription = urgentAssignmentsObservable
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updateUrgentAssignmentHolder(it)
            }, {
                updateUrgentAssignmentHolder()
            })
    }

    /**
     * Clears the cached list and disposes the subscription; the holder view keeps its current
     * visibility.
     */
    fun stopUrgentAssignmentListener() {
        urgentAssignments.clear()
        urgentAssignmentSubscription?.dispose()
    }

    /**
     * Takes no argument, unlike Context.stopService, and stops FacilityFirestoreService.
     */
    fun stopService() {
        stopService(Intent(this, FacilityFirestoreService::class.java))
    }


    /**
     * Reassigned on every onResume and disposed in onPause, like firestoreSyncSubscription.
     */
    lateinit var networkSubscription: Disposable

    /**
     * Both look up the loading views by id, so they need a layout that contains them.
     */
    fun isLoading() = findViewById<LottieAnimationView>(R.id.loading_indicator).isAnimating
    fun isLoadingVisible() =
        findViewById<ConstraintLayout>(R.id.loading_layout).visibility == View.VISIBLE


    /**
     * Shows the overlay and plays the animation from progressbar. It then starts every
     * LoadingDialog among the added top-level fragments and, recursively, among all of their child
     * fragments.
     */
    fun startLoading() {
        hideKeyboard()
        loadingStartTime = calendar.timeInMillis
        findViewById<ConstraintLayout>(R.id.loading_layout).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.loading_indicator).progress = progressbar
        findViewById<LottieAnimationView>(R.id.loading_indicator).playAnimation()

        supportFragmentManager.fragments
            .filter { it.isAdded }.forEach { baseFragment ->
                (baseFragment as? LoadingDialog)?.startLoading()

                findChildLoadingDialog(baseFragment.childFragmentManager) { it.startLoading() }
            }
    }

    /**
     * Does nothing when the layout has no loading overlay. Otherwise it hides the overlay, resets
     * the animation and stops every LoadingDialog after CALCULATED_DELAY, which is derived from
     * loadingStartTime and LOADING_DELAY and is never below 0.
     */
    fun stopLoading() {
        if (findViewById<ConstraintLayout>(R.id.loading_layout) != null) {
            val delta = loadingStartTime + LOADING_DELAY - loadingStartTime
            CALCULATED_DELAY = if (delta <= 0) 0 else delta
            // The hide is posted on a new Handler that nothing keeps, so it cannot be removed; if
            // startLoading runs before it fires, this hide still runs afterwards.
            Handler().postDelayed({
                findViewById<ConstraintLayout>(R.id.loading_layout).visibility =
                    View.GONE
                findViewById<LottieAnimationView>(R.id.loading_indicator).progress =
                    0F

                supportFragmentManager.fragments
                    .filter { it.isAdded }.forEach { baseFragment ->
                        (baseFragment as? LoadingDialog)?.stopLoading()

                        findChildLoadingDialog(baseFragment.childFragmentManager) { it.stopLoading() }
                    }

            }, CALCULATED_DELAY)
        }
    }

    /**
     * The toolbar's home button behaves like back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The logout timer is scheduled on every start, so returning from the background recomputes it
     * from the stored expiration.
     */
    override fun onStart() {
        super.onStart()
        logActivityState("onStart")
        scheduleLogout()
    }

    /**
     * Everything subscribed here is disposed in onPause, so each resume builds fresh subscriptions
     * and replays the current banner state.
     */
    override fun onResume() {
        super.onResume()
        sd.start(sensorManager)
        firebaseCrashlyticsCustomKeys()

        firestoreSyncSubscription = FacilityApplication.firestoreSyncObserver
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.i("firestoreSyncSubscription out")
                // Screens with no banner in their layout ignore sync updates, and their
                // firestoreSyncState stays unchanged.
                if (findViewById<TranslationTextView>(R.id.network_state) != null) {
                    firestoreSyncState = it
                    Timber.i("firestoreSyncSubscription")
                    setFirestoreStateBanner(it)
                }
            }, { recordNonFatalException(it) })

        // Shows the app version code in the toolbar, except on LoginActivity. From API 28
        // longVersionCode is used, which also holds versionCodeMajor.
        findViewById<TextView>(R.id.toolbar_app_version)?.let {
            if (this is LoginActivity) it.visibility = View.GONE
            else {
                it.visibility = View.VISIBLE
                val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
                it.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    "v${packageInfo.longVersionCode}"
                } else {
                    @Suppress("DEPRECATION")
                    "v${packageInfo.versionCode}"
                }
            }
        }

        // Each emission is an OfflineState. ONLINE removes the network dialogs and shows either
        // the green banner or the Firestore banner; any other state shows a red banner and may add
        // a network dialog.
        networkSubscription = FacilityApplication.checkNetworkTimers
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (findViewById<TranslationTextView>(R.id.network_state) != null && this !is SendQuickBugReportActivity) {
                    // Cancels a pending hide left by an earlier green banner so it cannot hide the
                    // banner that is updated below.
                    handler.removeCallbacks(hideNetworkBannerRunnable)

                    if (it == FacilityApplication.OfflineState.ONLINE) {
                        if (doesSmallNoWifiDialogAlreadyExists()) {
                            supportFragmentManager.findFragmentByTag("$localClassName-SmallNoWifiDialog")
                                ?.let {
                                    supportFragmentManager.beginTransaction().run {
                                        remove(it)
                                        commit()
                                    }
                                }
                        }
                        if (doesBigNoWifiDialogAlreadyExists()) {
                            supportFragmentManager.findFragmentByTag("$localClassName-BigNoWifiDialog")
                                ?.let {
                                    supportFragmentManager.beginTransaction().run {
                                        remove(it)
                                        commit()
                                    }
                                }
                        }

                        // When sync is still behind, network recovery goes through the Firestore
                        // banner path instead of showing green.
                        if (firestoreSyncState == FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_ONLINE) {
                            if (this is LoginActivity) {
                                findViewById<TranslationTextView>(R.id.network_state).visibility =
                                    View.GONE
                                findViewById<TranslationTextView>(R.id.network_state_title).visibility =
                                    View.GONE
                            } else transitionToGreenBannerThenRemove()
                        }
                        else setFirestoreStateBanner(firestoreSyncState)

                        // Re-enables Firestore networking on every ONLINE emission; the completion
                        // callback is empty.
                        FirestoreUtil.enableNetwork { }
                    } else {
                        // States whose time is at least that of BIGGER_BANNER show a title line
                        // with less top padding; shorter outages show a single padded message.
                        if (it.time >= FacilityApplication.OfflineState.BIGGER_BANNER.time) {
                            findViewById<TranslationTextView>(R.id.network_state_title).visibility =
                                View.VISIBLE
                            findViewById<TranslationTextView>(R.id.network_state).setPadding(
                                dip(8), dip(0),
                                dip(8), dip(8)
                            )
                            findViewById<TranslationTextView>(R.id.network_state).text = getString(R.string.no_active_network_connection)
                        } else {
                            findViewById<TranslationTextView>(R.id.network_state).setPadding(
                                dip(8), dip(8),
                                dip(8), dip(8)
                            )
                            findViewById<TranslationTextView>(R.id.network_state_title).visibility =
                                View.GONE

                            findViewById<TranslationTextView>(R.id.network_state).text =
                                TranslationUtil.getString(
                                    this,
                                    if (this is LoginActivity) R.string.no_active_network_connection else R.string.client_network_disconnected
                                )
                        }

                        if (this !is LoginActivity) {
                            // The small dialog needs all of these: the SMALL_DIALOG state, a time
                            // since the last popup above TIME_DIFFERENCE_FOR_SMALL_DIALOG, and
                            // neither network dialog present. The big dialog checks only for
                            // itself, so it can appear while a small one is still showing.
                            if (it == FacilityApplication.OfflineState.SMALL_DIALOG && sharedPreferences.timeSinceLastShownDialog() > TIME_DIFFERENCE_FOR_SMALL_DIALOG &&
                                !doesSmallNoWifiDialogAlreadyExists()
                                && !doesBigNoWifiDialogAlreadyExists()
                            ) {

                                val dialog = SmallNoWifiDialog()
                                val transaction = supportFragmentManager.beginTransaction()

                                transaction.add(dialog, "$localClassName-SmallNoWifiDialog")
                                transaction.commitAllowingStateLoss()

                                // Stamps the popup time so the next small dialog waits out the
                                // threshold again.
                                saveTimeSinceDialogPopup(
                                    sharedPreferences,
                                    System.currentTimeMillis()
                                )
                            } else if (it == FacilityApplication.OfflineState.BIG_DIALOG && !doesBigNoWifiDialogAlreadyExists()) {
                                val dialog = BigWifiDialog()
                                val transaction = supportFragmentManager.beginTransaction()

                                transaction.add(dialog, "$localClassName-BigNoWifiDialog")
                                transaction.commitAllowingStateLoss()

                            }
                        }
                        // The red background and visibility are set in every offline case,
                        // whichever text was chosen above.
                        findViewById<TranslationTextView>(R.id.network_state).setBackgroundColor(
                            ContextCompat.getColor(
                                baseContext,
                                R.color.red
                            )
                        )
                        findViewById<TranslationTextView>(R.id.network_state).visibility =
                            View.VISIBLE
                    }
                }
            }, { recordNonFatalException(it) })

    }

    /**
     * Attaches session details from preferences to later Crashlytics reports. This runs on every
     * resume, so a change of facility or realm appears in the next crash report.
     */
    private fun firebaseCrashlyticsCustomKeys() {
        with(FirebaseCrashlytics.getInstance()) {
            setCustomKey("user id", sharedPreferences.getString("pref_user_id", "") ?: "")

            setCustomKey("realm url", sharedPreferences.getApiUrl())
            setCustomKey("firestore realm", sharedPreferences.getFirestoreRealm())
            setCustomKey("api realm", sharedPreferences.getApiRealm())
            setCustomKey("user name", sharedPreferences.getLoginUsername())
            setCustomKey("is this cloud api", sharedPreferences.isCloudAPI())
            setCustomKey("current facility", sharedPreferences.getSelectedFacilityId())
            setCustomKey("facility name", sharedPreferences.getDefaultFacilityName())
            setCustomKey(
                "user group",
                sharedPreferences.getString("pref_user_group_id", "") ?: ""
            )
        }
    }

    /**
     * Posts onLogout(null, false) on the main dispatcher when the access token expires. For
     * example, an expiration 10 minutes ahead gives a delta of 600 000 ms.
     */
    private fun scheduleLogout() {
        //no automatic logout on login screen, it means realm and token do not exist yet
        if (this is LoginActivity || sharedPreferences.hasRealmAndAccessToken().not()) return

        val expiration = sharedPreferences.getAccessTokenExpiration()
        val currentTime = Date()
        // Milliseconds from now until the stored expiration.
        val delta = expiration.time - currentTime.time
        logoutDisposable =
            handlerDispatcher.invokeOnTimeout(delta, Runnable { onLogout(null, false) }, Dispatchers.Main)
    }

    /**
     * Disposes both subscriptions and cancels any pending banner update before super.onPause, so
     * banners and dialogs stop changing while the screen is paused; the shake detector's sensor
     * listener is released as well.
     */
    override fun onPause() {
        networkSubscription.dispose()
        firestoreSyncSubscription.dispose()
        handler.removeCallbacks(firestoreBannerAndDialogsRunnable)
        sd.stop()
        super.onPause()
    }

    /**
     * Cancels the expiry logout; onStart schedules it again.
     */
    override fun onStop() {
        logActivityState("onStop")
        logoutDisposable?.dispose()
        logoutDisposable = null
        super.onStop()
    }

    override fun onDestroy() {
        logActivityState("onDestroy")
        super.onDestroy()
        // onOwnerDestroyed comes from MvpView and runs after super.onDestroy.
        onOwnerDestroyed()
    }

    override fun shouldShowRationale(permission: String) =
        ActivityCompat.shouldShowRequestPermissionRationale(this, permission)

    override fun onRequestPermissions(permissions: Array<String>, requestCode: Int) =
        ActivityCompat.requestPermissions(this, permissions, requestCode)

    /**
     * The PermissionsHandler handling gets the result first; the framework's handler runs only
     * when it returns false.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (onRequestedPermissionsResult(
                requestCode, permissions, grantResults
            ).not()
        ) super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Sends the resource variant through the CharSequence overload so the action bar title changes
     * too.
     */
    override fun setTitle(titleId: Int) {
        setTitle(getText(titleId))
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        supportActionBar?.title = title
    }

    fun setSubtitle(subtitleId: Int) {
        setSubtitle(getText(subtitleId))
    }

    fun setSubtitle(subtitle: CharSequence?) {
        supportActionBar?.subtitle = subtitle
    }

    /**
     * Every finish, including those made by logout, hides the keyboard first.
     */
    override fun finish() {
        hideKeyboard()
        super.finish()
    }

    /**
     * Subclass hook that decides whether the holder is shown; by default it shows only for a
     * non-empty list.
     */
    open fun onShowUrgentAssignments(urgentAssignmentList: List<Assignment> = emptyList()) =
        urgentAssignmentList.isNotEmpty()

    /**
     * Redraws the holder from the cached list, for example after a subclass changes the result of
     * onShowUrgentAssignments.
     */
    fun invalidateUrgentAssignmentHolder() =
        updateUrgentAssignmentHolder(urgentAssignments)

    /**
     * Hides the holder first and opens MainActivity's urgent intent from the application context,
     * either after the layout transition ends or at once when no transition runs.
     */
    fun invokeUrgentAssignments() {
        hideUrgentAssignmentHolder {
            ContextCompat.startActivity(applicationContext, MainActivity.getUrgentIntent(applicationContext), null)
        }
    }

    /**
     * Caches the list and binds the holder's click and visibility. On layouts without the holder,
     * the list is only cached.
     */
    private fun updateUrgentAssignmentHolder(urgentAssignmentList: List<Assignment> = emptyList()) {
        urgentAssignments = urgentAssignmentList.toMutableList()

        findViewById<View>(R.id.urgent_assignment_holder)?.let {
            it.setOnClickListener { invokeUrgentAssignments() }
            it.showIf { onShowUrgentAssignments(urgentAssignments) }
        }
    }

    /**
     * Runs block at once if the holder is already gone or its parent has no LayoutTransition.
     * Otherwise a one-shot listener runs block when the next transition in the parent ends and
     * then removes itself.
     */
    private fun hideUrgentAssignmentHolder(block: () -> Unit) {
        findViewById<View>(R.id.urgent_assignment_holder)?.let { urgentAssignmentHolder ->
            if (urgentAssignmentHolder.visibility == View.GONE) block()
            else {
                val parent = findViewById<ViewGroup>(R.id.urgent_assignment_parent)
                val transition = parent?.layoutTransition

                if (parent != null && transition != null) transition.addTransitionListener(
                    object : LayoutTransition.TransitionListener {
                        override fun startTransition(
                            transition: LayoutTransition?,
                            container: ViewGroup?,
                            view: View?,
                            transitionType: Int
                        ) {
                        }

                        override fun endTransition(
                            transition: LayoutTransition?,
                            container: ViewGroup?,
                            view: View?,
                            transitionType: Int
                        ) {
                            transition?.removeTransitionListener(this)

                            block()
                        }

                    }) else block()

                // Set to GONE after the listener is attached, so the transition this starts is the
                // one the listener sees.
                urgentAssignmentHolder.visibility = View.GONE
            }
        }
    }

    /**
     * Moves the logout off the caller onto IO; handleLogout then switches back to the main context
     * for the UI work.
     */
    override fun onLogout(throwable: Throwable?, isChangeRealmLogout: Boolean) {
        launchOnIO {
            handleLogout(throwable, isChangeRealmLogout)
        }

    }

    /**
     * With no cause, it clears data, opens LoginActivity and finishes. With a cause, it shows a
     * non-cancelable dialog whose extras hold the cause and the realm flag, and onFragmentResult
     * completes the logout once the dialog is answered.
     */
    internal suspend fun handleLogout(
        cause: Throwable?,
        isChangeRealmLogout: Boolean
    ) = withMainContext {
        cause?.printStackTrace()
        if (cause == null) {
            clearData(isChangeRealmLogout)
            startActivity(Intent(this@BaseActivity, LoginActivity::class.java))
            finish()
        } else {
            if (isFinishing.not()) {
                // The message is chosen by exception type; the two deactivation types get their
                // own translated text.
                val message = when (cause) {
                    is FlexDeactivatedUserException -> TranslationUtil.getString(this@BaseActivity, R.string.deactivated_user_mobile_popup_message)
                    is FlexDeactivatedUserOnFacilityException -> TranslationUtil.getString(this@BaseActivity, R.string.deactivated_user_on_facility_mobile_popup_message)
                    is FlexFirestoreException -> "There was a problem loading data: ${cause.displayMessage}"
                    else -> TranslationUtil.getString(this@BaseActivity, R.string.There_was_an_issue_with_data_and_because_of_that_application_has_crashed__If_this_happens_regularly_please_contact_our_support_)
                }

                supportFragmentManager.showMessageDialog(
                    tag = "handle_logout_error_dialog",
                    titleRes = R.string.Error,
                    message = message,
                    extras = Bundle().apply {
                        putSerializable("logout_cause", cause)
                        putBoolean("should_change_realm", isChangeRealmLogout)
                    },
                    isCancelable = false
                )
            } else FirebaseCrashlytics.getInstance()
                .recordException(Throwable("Can not show dialog. Activity is finishing. ${this@BaseActivity}"))
        }
        // Runs on both paths, so any loading overlay is hidden whatever the outcome.
        stopLoading()
    }


    /**
     * Prints the throwable and sends it to Crashlytics as non-fatal, without interrupting the
     * caller.
     */
    override fun recordNonFatalException(throwable: Throwable) {
        throwable.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    /**
     * Subclasses extend this to drop their own cached state; clearData calls it before any other
     * cleanup.
     */
    open fun invalidateData() {
        Timber.i("BaseActivity: invalidateData()")
        hideKeyboard()
        stopUrgentAssignmentListener()
    }

    /**
     * Tears down in-memory and service state first: urgent assignments, Intercom, flashlight,
     * notifications, space filters, uploads and translations. The stored login is removed last;
     * with isChangeRealmLogout set, the user identity and token stay in preferences.
     */
    fun clearData(isChangeRealmLogout: Boolean = false) {
        Timber.i("BaseActivity: clearData(isChangeRealmLogout: $isChangeRealmLogout)")

        invalidateData()
        IntercomUtil.logoutUser()
        FlashlightUtils.disable(this)
        NotificationUtil.cancelAll(this)
        SpaceFilterUtil.clear(sharedPreferences)
        uploadManager.clear()
        TranslationUtil.clear()

        removeSharedPrefLogin(isChangeRealmLogout)
    }

    /**
     * Each log line holds the class name, the identity hash in hex to tell instances apart, the
     * event, the intent extras (null if reading them throws), and the saved state when it is
     * non-empty.
     */
    private fun logActivityState(text: String, params: Bundle? = null) = Timber.i(
        "flexkeeping log [${this::class.java.simpleName} {${Integer.toHexString(System.identityHashCode(this))}}]" +
                text + " - extras: ${try {
                    intent.extras
                } catch (exception: Throwable) {
                    null
                }}${
                    if (params != null && !params.isEmpty) "; params: $params" else ""
                }"
    )

    /**
     * Depth-first walk of the whole child-fragment tree that calls function on every LoadingDialog
     * at any depth; unlike the top level, children are not filtered by isAdded.
     */
    private fun findChildLoadingDialog(manager: FragmentManager, function: (child: LoadingDialog) -> Unit) {
        manager.fragments.forEach { child ->
            if (child is LoadingDialog) function(child)

            findChildLoadingDialog(child.childFragmentManager, function)
        }
    }

    /**
     * A shake counts only when more than 5 s have passed since the last accepted one, no shake
     * dialog is open, and this is not the report screen. For example, shakes at 0 s and 4 s give
     * one report, while a shake at 6 s gives a second.
     */
    override fun hearShake() {
        if (Timestamp.now().seconds - lastTimeBugReport > 5 && !isShakeDialogAlreadyOpened() && this !is SendQuickBugReportActivity) {
            (application as FacilityApplication).logAnalyticsEvent(
                AnalyticsKeys.Action.SHAKE,
                AnalyticsKeys.Type.SHAKE_TRIGGERED
            )

            // Updated before branching, so repeated shakes while the prompt or screenshot is
            // pending are throttled.
            lastTimeBugReport = Timestamp.now().seconds

            // A missing user id is read as -1. Users already shown the shake dialog get a yes/no
            // prompt; the rest go straight to the report.
            val userId = sharedPreferences.getString("pref_user_id", "-1")?.toLong() ?: -1L

            if (sharedPreferences.wasUserAlreadyShownShakeDialog(userId)) showWantToOpenQuickReportDialog()
            else goToQuickReport()
        }
    }

    /**
     * Looks only at the tags of top-level fragments.
     */
    private fun isShakeDialogAlreadyOpened(): Boolean =
        supportFragmentManager.fragments.map { it?.tag }.contains("shakeDetectionDialog")

    private fun goToQuickReport() {
        //we delay screenshot, so we remove a dialog view
        Handler().postDelayed({
            screenShot()
        }, 200)
    }

    /**
     * Non-cancelable yes/no prompt; its answer returns through onFragmentResult under the
     * shakeDetectionDialog tag.
     */
    private fun showWantToOpenQuickReportDialog() {
        supportFragmentManager.showYesNoDialog("shakeDetectionDialog",
            R.string.shake_action_dialog_title,
            R.string.shake_action_dialog_message,
            null,
            false)
    }

    /**
     * Writes a JPEG screenshot into a new attachment file and opens the quick-report screen with
     * its absolute path. Any failure is only recorded as non-fatal, and the report screen is not
     * opened.
     */
    fun screenShot() {
        try {
            val imgFile = generateAttachmentFile(this, "jpg")
            ScreenshotLib.takeScreenshot(this, imgFile)
            val screenshotAbsolutePath = imgFile.absolutePath
            SendQuickBugReportActivity.newInstance(this, screenshotAbsolutePath)

        } catch (throwable: Throwable) {
            recordNonFatalException(throwable)
        }
    }
}
