/*
 * Hosts the login navigation graph and prepares device identity, permissions and the realm logo
 * before the login screens run. onCreate makes sure a device id exists, injects dependencies,
 * inflates the layout and loads the logo. It then asks for permissions on Android M and later,
 * sets up a hidden tap counter on the version label, restarts the Firestore doc listener and
 * routes the launch intent. Callers can register a ChangeRealmListener through
 * showChangeRealmIcon; the back-to-realm dialog result calls it after realm and token preferences
 * are wiped. Reset-password deep links go through handleIntent, from both onCreate and
 * onNewIntent.
 */
package si.peldero.facility.login

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.FloatRange
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.navigation.Navigation
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.preferences.getLoginRealmIcon
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.generateUUID
import si.peldero.common.utils.launchOnDefault
import si.peldero.common.utils.withMainContext
import si.peldero.facility.DeveloperOptionsActivity
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseActivity
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.notification.NotificationUtil
import si.peldero.facility.spaces.filter.SpaceFilterUtil
import si.peldero.facility.util.FlashlightUtils
import si.peldero.facility.util.getGlideUrl
import si.peldero.facility.util.loadWithGlide
import si.peldero.facility.util.outlineOval
import si.peldero.facility.util.outlineRoundRect
import si.peldero.facility.util.showYesNoDialog
import si.peldero.network.api.FirestoreUtil

class LoginActivity: BaseActivity() {

    companion object

    interface ChangeRealmListener {
        fun onChangeRealm()
    }
    /**
     * Holds only the last listener passed to showChangeRealmIcon. It is called only when the user
     * confirms the back-to-realm dialog.
     */
    private var changeRealmListener: ChangeRealmListener? = null

    /**
     * Each call replaces the stored listener, even with null. With the defaults, the call hides
     * the switch icon and drops any earlier listener.
     */
    fun showChangeRealmIcon(visible:Boolean = false,listener: ChangeRealmListener? = null) {
        changeRealmListener = listener
        findViewById<ImageView>(R.id.realm_switch)?.let {
            it.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Does nothing when all four permissions are already granted. Otherwise it takes one of two
     * paths, chosen by whether the platform says a rationale should be shown for any of the four.
     */
    fun checkPermission() {
        if (!checkIfPermissionsAreAlreadyAllowed()) {
            // The platform reports no rationale both on a first request and after the user chose
            // not to be asked again. The stored permissions_were_denied flag is what tells these
            // two cases apart in the else branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_PHONE_STATE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this,Manifest.permission.READ_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this,Manifest.permission.WRITE_EXTERNAL_STORAGE)

            ) {
                val sharedPreferences = this.sharedPreferences
                // Written with commit = true so the flag is on disk before the dialog appears. A
                // later call then reaches the settings dialog even if the process ends first.
                sharedPreferences.edit(commit = true) {
                    putBoolean("permissions_were_denied", true)
                }

                // In this branch the request (code 0) runs only when the user taps OK. Cancel
                // closes the dialog without asking.
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Camera, Read phone state and Read External Storage permissions are required for application to run normally.")
                    .setTitle("Please grant those permissions")
                    .setPositiveButton("OK"
                    ) { _, _ -> ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ), 0) }
                    .setNeutralButton("Cancel", null)
                val dialog = builder.create()
                dialog.show()
                // The dialog buttons exist only after show(), so the button colours must be set
                // after that call.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.primary))
            } else {
                val sharedPreferences = this.sharedPreferences
                val permissionsWereDenied = sharedPreferences.getBoolean("permissions_were_denied", false)
                // The flag is true only if a rationale was shown earlier. No rationale now
                // therefore points to a permanent denial, and the user is sent to the app's system
                // settings page.
                if (permissionsWereDenied) {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage("Please enable " +
                        "Camera, Phone and Read External Storage permissions in settings, " +
                        "so you can use application normally.")
                        .setTitle("Please grant those permissions")
                        .setPositiveButton("Settings"
                        ) { di, _ ->
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts("package", packageName, null)
                            intent.data = uri
                            startActivity(intent)
                        }
                        .setNeutralButton("Cancel", null)
                    val dialog = builder.create()
                    dialog.show()
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.primary))
                }
                // ... and then, this asks for the permission.
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 1
                )
            }
        }
    }

    /**
     * HardwareIds is suppressed here, but the device id below is generated from a UUID and a
     * timestamp.
     */
    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = (application as FacilityApplication)
        app.setVersionName()

        // An empty value means no id was stored yet. A new one is then made by appending the
        // current epoch milliseconds to a generated UUID string.
        var uniqueDeviceId = getDeviceId(sharedPreferences)

        if (uniqueDeviceId.isEmpty()) {
            uniqueDeviceId = generateUUID() + System.currentTimeMillis()

            val sharedPreferences = this.sharedPreferences
            // Committed synchronously under pref_device_id, so the id is written before the rest
            // of startup runs.
            sharedPreferences.edit(commit = true) {
                putString("pref_device_id", uniqueDeviceId)
            }
        }

        FacilityApplication.netComponent.inject(this)



        setContentView(R.layout.activity_login)

        // The shared layout's toolbar and urgent-assignment holder are hidden on the login screen.
        findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.toolbar_urgent_assignment_holder).visibility = View.GONE

        val logo = findViewById<ImageView>(R.id.login_navigation_logo)
        logo.outlineOval()
        findViewById<View>(R.id.login_navigation_card).outlineRoundRect(
            resources.getDimension(R.dimen.login_navigation_card_corner_radius)
        )
        reloadRealmLogo()

        // The switch icon's visibility is controlled by showChangeRealmIcon. A confirmed answer
        // comes back to onMessageDialogResult under the same tag shown here.
        findViewById<ImageView>(R.id.realm_switch).setOnClickListener {
            if (!isFinishing) {
                val fragmentManager = supportFragmentManager
                fragmentManager.showYesNoDialog(
                    "confirm_back_to_realm_dialog",
                    R.string.Back_to_authentication_code_screen_warning_message_title,
                    R.string.Back_to_authentication_code_screen_warning_message,
                )
            }
            else {
                // When the activity is finishing, no dialog is shown. The attempt is recorded in
                // Crashlytics instead.
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Activity is finishing. $this"))
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission()
        }


        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            findViewById<TextView>(R.id.app_version)?.text = "Version: production-V3/v" + packageInfo.longVersionCode
        }else
            @Suppress("DEPRECATION")
            findViewById<TextView>(R.id.app_version)?.text = "Version production-V3/v" + packageInfo.versionCode


        // Local to onCreate, so the count starts again at zero only when the activity is created
        // again. Taps 1 to 7 raise n silently through the else branch. Taps 8, 9 and 10 show the
        // 3, 2 and 1 countdown toasts. Tap 11 opens DeveloperOptionsActivity.
        var n = 0
        findViewById<TextView>(R.id.app_version)?.setOnClickListener {
            when(n){
                7-> {
                    Toast.makeText(this,"tap 3 more times to open developer option",Toast.LENGTH_SHORT).show()
                    n++
                }
                8-> {
                    Toast.makeText(this,"tap 2 more times to open developer option",Toast.LENGTH_SHORT).show()
                    n++
                }
                9-> {
                    Toast.makeText(this,"tap 1 more times to open developer option",Toast.LENGTH_SHORT).show()
                    n++
                }
                // n is not raised in this branch and stays at 10. Every tap after the eleventh
                // opens developer options again.
                10->{
                    val devOptionsIntent = Intent(this,DeveloperOptionsActivity::class.java)
                    startActivity(devOptionsIntent)
                }
                else-> n++
            }
        }

        FirestoreUtil.restartDocSyncListener()
        // The intent that launched the activity goes through the same deep-link routing as intents
        // later delivered to onNewIntent.
        handleIntent(intent)
    }

    override fun onMessageDialogResult(
        tag: String,
        option: FlexMessageDialog.Option,
        payload: Bundle?,
        result: Bundle
    ) {
        // Only the back-to-realm tag is handled here. Results from other dialogs fall through with
        // no effect.
        when (tag) {
            "confirm_back_to_realm_dialog" -> {
                when (option) {
                    FlexMessageDialog.Option.YES -> {

                        // Pending uploads are cleared (keepUploaded = false) before the realm and
                        // token preferences are removed.
                        uploadManager.clear(keepUploaded = false)

                        val sharedPreferences = this.sharedPreferences
                        // Removes realm, user and access-token keys in one synchronous commit. The
                        // listener and logo reload below therefore see the cleared preferences.
                        sharedPreferences.edit(commit = true) {
                            remove("pref_realm_url")
                            remove("pref_api_realm")
                            remove("pref_realm_icon_url")
                            remove("pref_all_realms")
                            remove("pref_user_id")
                            remove("login_username")
                            remove("access_token")
                            remove("access_token_expiration")
                            remove("pref_firestore_realm")
                        }
                        // Cache deletion runs inside a launched block, so the listener call and
                        // logo reload below do not wait for it.
                        launchOnDefault {
                            // clear the external & internal cache directories
                            getExternalCacheDir()?.deleteRecursively()
                            cacheDir.deleteRecursively()
                        }


                        changeRealmListener?.onChangeRealm()
                        reloadRealmLogo()
                    }
                    else -> { /* ignore */ }
                }
            }
        }
    }

    fun reloadRealmLogo() {
        // Returns early if the layout has no logo view. This keeps calls before setContentView, or
        // from other layouts, harmless.
        val logo = findViewById<ImageView>(R.id.login_navigation_logo) ?: return

        // With a stored icon, the logo is loaded through Glide with a URL that carries the current
        // access token. The lambda sets the default colour logo, and loadWithGlide decides when to
        // run it. Without an icon, the default is set directly.
        val realmIcon = sharedPreferences.getLoginRealmIcon()
        if (realmIcon != null) {
            findViewById<ImageView>(R.id.login_navigation_logo)?.loadWithGlide(
                getGlideUrl(realmIcon, getAccessToken(sharedPreferences))) {
                findViewById<ImageView>(R.id.login_navigation_logo)?.setImageResource(R.drawable.ic_logo_color)
            }
        }
        else logo.setImageResource(R.drawable.ic_logo_color)
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Sends deep links that arrive while the activity already exists through the same routing
        // used at creation.
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val action: String? = intent?.action
        val data: Uri? = intent?.data

        // Acts only on ACTION_VIEW intents that carry data, a path of exactly /resetpassword and
        // an id query parameter. For example, a URI with path /resetpassword and query id=abc
        // navigates with "abc"; anything else is ignored.
        if (Intent.ACTION_VIEW == action && data != null) {
            val id = data.getQueryParameter("id")
            if (data.path == "/resetpassword" && id != null) {

                launchOnDefault {

                    // Flashlight, translations, saved login, notifications and space filters are
                    // reset in one try block. A failure is recorded in Crashlytics rather than
                    // thrown, so navigation below still happens.
                    try {
                        FlashlightUtils.disable(this@LoginActivity)
                        TranslationUtil.clear()
                        removeSharedPrefLogin()
                        NotificationUtil.cancelAll(this@LoginActivity)
                        SpaceFilterUtil.clear(sharedPreferences)
                    }
                    catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }

                    // Navigation has to run on the main thread, so it switches back after the
                    // background cleanup.
                    withMainContext {

                        Navigation.findNavController(this@LoginActivity, R.id.login_navigation_host)
                            .navigate(LoginResetPasswordFragmentDirections.actionNavigationToResetPassword(id))
                    }
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes to the login navigation host's controller, not to the activity's
        // parent.
        return Navigation.findNavController(this, R.id.login_navigation_host).navigateUp()
    }

    fun showLoginIndicator() {
        // The login-named wrappers delegate to BaseActivity's startLoading and stopLoading.
        startLoading()
    }

    fun hideLoginIndicator() {
        stopLoading()
    }

    @FloatRange(from = 0.0, to = 1.0)
    fun getProgress(): Float {
        // Reads the Lottie indicator's progress, which lies between 0 and 1, as the FloatRange
        // annotation declares.
        return findViewById<LottieAnimationView>(R.id.loading_indicator).progress
    }

    fun checkIfPermissionsAreAlreadyAllowed(): Boolean {
        // Getting the permission status
        val result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
        // Each check returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        val result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val result3 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        // The sum equals 0 only when all four checks are granted, since no value is positive. For
        // example, one denial gives -1 and the method returns false.
        val result4 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // If permission is granted returning true
        return (result1 + result2 + result3 + result4)== PackageManager.PERMISSION_GRANTED
    }

}
