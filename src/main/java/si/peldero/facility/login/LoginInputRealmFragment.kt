/*
 * Collects a realm code, either typed or scanned with the ZXing integrator, and sends it to
 * RealmLoginPresenter, which answers through onSuccess or onError. onResume points the interceptor
 * at centerHost and attaches the presenter, and onPause detaches it again. If a realm is already
 * stored, onResume skips straight to the profile screen or the ID entry screen, depending on
 * whether the login accounts contain that realm. On an error the input is tinted red and an error
 * text is shown, and a one-shot TextWatcher clears both on the next edit. RealmLoginIdlingResource
 * is told when a submission starts and when the presenter answers, so Espresso tests can wait for
 * it.
 */
package si.peldero.facility.login

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.navigation.Navigation.findNavController

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.zxing.integration.android.IntentIntegrator

import javax.inject.Inject

import si.peldero.common.preferences.getApiUrl
import si.peldero.common.preferences.getFirestoreRealm
import si.peldero.common.preferences.hasRealm
import si.peldero.common.preferences.isCloudAPI
import si.peldero.common.preferences.loginAccountsContainRealm
import si.peldero.common.throwable.FlexAPIException
import si.peldero.common.throwable.FlexAPIUnauthorizedEnterpriseVersionException
import si.peldero.common.throwable.FlexMissingPermissionException
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.espresso.common.RealmLoginIdlingResource
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.outlineOval
import si.peldero.facility.util.setActionDoneListener
import si.peldero.facility.util.tintBackgroundRes
import si.peldero.network.FacilityInterceptor
import si.peldero.network.RealmLoginContract
import si.peldero.network.RealmLoginPresenter

/**
 * Lets the user enter a realm code, typed or scanned from a QR code, while no realm is stored in the shared preferences.
 */
class LoginInputRealmFragment : BaseFragment(), RealmLoginContract.View {

    /**
     * Filled by the netComponent inject call in initUI, together with the two fields below.
     * onResume and onPause use them without checks, so injection must run first.
     */
    @Inject
    lateinit var facilityInterceptor: FacilityInterceptor
    /**
     * Host handed to facilityInterceptor on every resume, before the presenter is attached.
     */
    @Inject
    lateinit var centerHost: String
    @Inject
    lateinit var realmLoginPresenter: RealmLoginPresenter
    /**
     * Holds the watcher currently attached to the input so it can be removed later. It is null
     * whenever no watcher is attached.
     */
    private var textWatcher: TextWatcher? = null

    /**
     * Back press finishes the whole activity instead of popping the navigation stack. It is
     * registered in initUI with this fragment as the lifecycle owner, so it only acts while this
     * fragment is active.
     */
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            activity?.finish()
        }
    }

    override fun getLayoutId() = R.layout.login_input_realm_fragment

    /**
     * Removes any previous watcher first, so at most one is attached at a time.
     */
    private fun addTextWatcher() {
        removeTextWatcher()
        textWatcher = requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input)?.let { input ->
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // One-shot behaviour: the first edit made while the error is visible restores the
                // hint tint, hides the error and detaches this watcher.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (requireView().findViewById<TextView>(R.id.login_input_realm_error)?.isVisible == true) {
                        requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input)?.tintBackgroundRes(R.color.edit_text_hint)
                        requireView().findViewById<TextView>(R.id.login_input_realm_error)?.isVisible = false
                        removeTextWatcher()
                    }
                }
            }.also { input.addTextChangedListener(it) }
        }
    }

    /**
     * Injection runs before anything else because setup and onResume rely on the injected fields.
     */
    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        FacilityApplication.netComponent.inject(this)
        (activity as? LoginActivity)?.showChangeRealmIcon()
        setupQrScanner()
        // The keyboard's done action and the confirm button both lead to the same submission path.
        requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input).setActionDoneListener {
            loginRealm()
        }
        requireView().findViewById<Button>(R.id.login_input_realm_confirm).setOnClickListener {
            loginRealm()
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun loginRealm() {
        // Marked as started before validation, including when the input turns out to be empty.
        RealmLoginIdlingResource.onStartRequest()
        requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input).hideKeyboard()
        // Only truly empty text is rejected. A code made only of spaces passes and is sent as it
        // is.
        if (requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input).text.isNullOrEmpty()) { // User didn't write any Realm name.
            requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input).tintBackgroundRes(R.color.red)
            requireView().findViewById<TextView>(R.id.login_input_realm_error).text = TranslationUtil.getString(requireContext(), R.string.enter_realm_code)
            requireView().findViewById<TextView>(R.id.login_input_realm_error).visibility = View.VISIBLE
            // Arms the one-shot watcher so the red state clears as soon as the user types.
            addTextWatcher()
        } else {
            // The text is read before the field is cleared on the next line, otherwise the
            // presenter would get an empty code.
            val input = requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input).text.toString()
            requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input).setText(R.string.empty)
            // With no attached activity nothing is sent and no loading indicator is shown.
            activity?.let { activity ->
                showLoading()

                // Check if the given realm is real.
                realmLoginPresenter.sendRealmCode(activity, input)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as? LoginActivity)?.showChangeRealmIcon()

        // The interceptor is pointed at centerHost before the presenter is attached, so realm
        // requests go to that host.
        facilityInterceptor.setInterceptor(centerHost)
        realmLoginPresenter.attachView(this)

        val activity = requireActivity()
        // A realm stored earlier means this screen is skipped entirely. The target screen depends
        // on whether saved login accounts contain that realm.
        if (sharedPreferences.hasRealm()) {
            if (sharedPreferences.loginAccountsContainRealm()) {
                findNavController(activity, R.id.login_navigation_host).navigate(R.id.action_loginInputRealmFragment_to_profileFragment)
            } else {
                findNavController(activity, R.id.login_navigation_host).navigate(R.id.action_loginInputRealmFragment_to_loginInsertIdFragment)
            }
        }
        // Pans the window rather than resizing it when the soft keyboard opens.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    private fun setupQrScanner() {
        // With no activity at setup time, the scanner icon gets no click listener.
        activity?.let { activity ->
            requireView().findViewById<ImageView>(R.id.login_input_realm_input_qr_scanner).outlineOval()
            requireView().findViewById<ImageView>(R.id.login_input_realm_input_qr_scanner).setOnClickListener {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.CAMERA,
                    ) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // The scan below is started in the same click whether or not this permission
                    // request was made.
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
                }

                // Binding to the support fragment routes the scan result to this fragment's
                // onActivityResult.
                val intentIntegrator = IntentIntegrator.forSupportFragment(this)
                intentIntegrator.setCaptureActivity(CustomCaptureActivity::class.java)
                intentIntegrator.setPrompt(getString(R.string.enter_realm_code))
                intentIntegrator.setCameraId(0)
                intentIntegrator.setBeepEnabled(false)
                intentIntegrator.setOrientationLocked(false)
                intentIntegrator.setBarcodeImageEnabled(false)
                intentIntegrator.initiateScan()
            }
        }
    }

    /**
     * The REQUEST_CAMERA branch only shows a toast when the camera is still not granted. Any other
     * code goes to the integrator's parser, which gives null for requests that are not its own.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activity?.let { activity ->
            if (requestCode == REQUEST_CAMERA) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, R.string.permission_needed, Toast.LENGTH_LONG).show()
                }
            } else {
                val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                if (result != null) {
                    // Null contents with a non-null result means the scan was left without a code,
                    // which is reported with the cancel text.
                    if (result.contents == null) {
                        Toast.makeText(activity, R.string.cancel, Toast.LENGTH_LONG).show()
                    } else {
                        // A scanned code only fills the input. The user still has to confirm it to
                        // submit.
                        requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input)?.setText(result.contents)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // The guard covers the case where the fragment is destroyed before initUI injected the
        // presenter.
        if (::realmLoginPresenter.isInitialized) realmLoginPresenter.detachView()
        super.onDestroy()
    }

    /**
     * Clears the input, hides the indicator, copies realm settings from sharedPreferences into
     * Crashlytics custom keys, reloads the logo, then navigates using the same rule as onResume.
     */
    override fun onSuccess() {
        (requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input))?.setText(R.string.empty)

        hideLoading()

        // Update crashlytics variables
        FirebaseCrashlytics.getInstance().setCustomKey("is this cloud api", sharedPreferences.isCloudAPI())
        FirebaseCrashlytics.getInstance().setCustomKey("realm url", sharedPreferences.getApiUrl())
        FirebaseCrashlytics.getInstance().setCustomKey("api realm", sharedPreferences.getFirestoreRealm())
        (activity as? LoginActivity)?.reloadRealmLogo()

        if (sharedPreferences.loginAccountsContainRealm()) {
            findNavController(requireActivity(), R.id.login_navigation_host).navigate(R.id.action_loginInputRealmFragment_to_profileFragment)
        } else {
            findNavController(requireActivity(), R.id.login_navigation_host).navigate(R.id.action_loginInputRealmFragment_to_loginInsertIdFragment)
        }
        // Signalled last, after navigation has been requested, so tests resume on the next screen.
        RealmLoginIdlingResource.onSuccess()
    }

    override fun onError(cause: Throwable) {
        hideLoading()
        // A missing-permission error is handed to the activity's permission check. The input is
        // left as it is, with no error text or watcher.
        if (cause is FlexMissingPermissionException) {
            cause.printStackTrace()
            (activity as? LoginActivity)?.checkPermission()
        } else {
            recordNonFatalException(cause)
            (requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input))?.setText(R.string.empty)
            requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input).tintBackgroundRes(R.color.red)
            // The unauthorized-enterprise type is tested before FlexAPIException, so it wins if
            // one type extends the other. For code 500 with message "boom", the text becomes the
            // generic error string followed by " (500: boom)".
            requireView().findViewById<TextView>(R.id.login_input_realm_error).text = when (cause) {
                is FlexAPIUnauthorizedEnterpriseVersionException -> TranslationUtil.getString(requireContext(), R.string.unauthorized_enterprise_version)
                is FlexAPIException -> {
                    when (cause.code) {
                        // Code 404 shows the wrong-register-code message instead of the raw code.
                        404 -> TranslationUtil.getString(requireContext(), R.string.Register_code_is_wrong_)
                        else -> TranslationUtil.getString(requireContext(), R.string.error_something_went_wrong) + " (${cause.code}: ${cause.message})"
                    }
                }
                else -> TranslationUtil.getString(requireContext(), R.string.error_something_went_wrong)
            }
            requireView().findViewById<TextView>(R.id.login_input_realm_error)?.isVisible = true
            addTextWatcher()
        }
        // Called on both branches, so tests stop waiting on every error.
        RealmLoginIdlingResource.onError(cause)
    }

    override fun onPause() {
        // The watcher and presenter are released on every pause and set up again by onResume.
        removeTextWatcher()
        realmLoginPresenter.detachView()
        super.onPause()
    }

    private fun showLoading() {
        (activity as? LoginActivity)?.showLoginIndicator()
    }

    private fun hideLoading() {
        (activity as? LoginActivity)?.hideLoginIndicator()
    }

    private fun removeTextWatcher() {
        // Does nothing when no watcher is attached. Otherwise it detaches the watcher and resets
        // the field to null.
        textWatcher?.let { watcher ->
            requireView().findViewById<AppCompatEditText>(R.id.login_input_realm_input)?.removeTextChangedListener(watcher)
            textWatcher = null
        }
    }

    companion object {
        /**
         * Request code that onActivityResult checks to tell the camera permission branch apart
         * from scan results.
         */
        const val REQUEST_CAMERA = 202
    }
}
