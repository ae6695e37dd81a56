/*
 * Runs the password step of the login as the view of AccessTokenPresenter. initUI injects the
 * dependencies, attaches the view, reads the username argument, and wires the done action, the
 * confirm button and the forgot-password link. login checks the password, builds LoginDataUserPass
 * with the stored realm and the device data, fetches the messaging token and calls loadToken. The
 * presenter answers through loadedAccessToken, takeUserToInputPassword or showError. The view is
 * attached in initUI and onResume and detached in onPause.
 */
package si.peldero.facility.login

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.navigation.Navigation

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging

import javax.inject.Inject

import si.peldero.common.models.AccessToken
import si.peldero.common.models.DeviceData
import si.peldero.common.models.LoginDataUserPass
import si.peldero.common.preferences.getApiRealm
import si.peldero.common.preferences.getApiUrl
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.preferences.loginAccountsContainRealm
import si.peldero.common.throwable.FlexAPIException
import si.peldero.common.throwable.FlexAPIInvalidCredentialsException
import si.peldero.common.throwable.FlexAPIUnauthorizedEnterpriseVersionException
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.main.MainActivity
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setActionDoneListener
import si.peldero.facility.util.tintBackgroundRes
import si.peldero.network.AccessTokenContract
import si.peldero.network.AccessTokenPresenter
import si.peldero.network.FacilityInterceptor

import timber.log.Timber

/**
 * Password step of the login: sends the username from the arguments with the typed password, then
 * opens realm selection for users with several realms, or signs in to Firebase and opens
 * MainActivity.
 */
class LoginInputPasswordFragment : BaseFragment(), AccessTokenContract.View {

    /**
     * Both fields are filled by netComponent.inject in initUI; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var facilityInterceptor: FacilityInterceptor
    @Inject
    lateinit var accessTokenPresenter: AccessTokenPresenter

    /**
     * Set from the navigation arguments in initUI; login and the forgot-password link both read
     * it.
     */
    private lateinit var username: String

    override fun getLayoutId(): Int = R.layout.login_input_password_fragment

    /**
     * Looked up through requireView on every access, so using these after the view is destroyed
     * throws IllegalStateException.
     */
    private val passwordInput get() = requireView().findViewById<AppCompatEditText>(R.id.login_input_password_input)
    private val errorText get() = requireView().findViewById<TextView>(R.id.login_input_password_error)

    /**
     * Back forgets the saved username, so the username screen does not forward here again, and
     * returns to the saved accounts of the realm when there are any.
     */
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // commit = true writes synchronously, so the username is removed before navigation
            // starts.
            sharedPreferences.edit(commit = true) {
                remove("login_username")
            }
            Navigation.findNavController(requireActivity(), R.id.login_navigation_host).navigate(
                if (sharedPreferences.loginAccountsContainRealm()) R.id.action_navigation_from_input_password_to_choose_user
                else R.id.action_navigation_from_input_password_to_input_username
            )
        }
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        // Injection must run first, because attachView and every lateinit field below depend on
        // it.
        FacilityApplication.netComponent.inject(this)
        accessTokenPresenter.attachView(this)

        username = LoginInputPasswordFragmentArgs.fromBundle(requireArguments()).username
        (activity as? LoginActivity)?.showChangeRealmIcon()

        requireView().findViewById<TextView>(R.id.login_input_password_user).text = username
        passwordInput.setActionDoneListener { login() }
        requireView().findViewById<Button>(R.id.login_input_password_confirm).apply {
            text = TranslationUtil.getString(context, R.string.confirm)
            setOnClickListener { login() }
        }
        requireView().findViewById<View>(R.id.login_input_password_forgot).setOnClickListener {
            Navigation.findNavController(requireActivity(), R.id.login_navigation_host).navigate(
                LoginInputPasswordFragmentDirections.actionNavigationFromInputPasswordToRequestResetPassword(username)
            )
        }

        // Registered with this fragment as lifecycle owner, so the dispatcher drops the callback
        // when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onResume() {
        super.onResume()
        (activity as? LoginActivity)?.showChangeRealmIcon()
        // Requests of this screen go to the stored realm.
        facilityInterceptor.setInterceptor(getApiUrl(sharedPreferences))
        // Re-attached here because onPause detached the view.
        accessTokenPresenter.attachView(this)
        // ADJUST_PAN moves the window instead of resizing the layout, so the focused field stays
        // visible above the keyboard.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    override fun onPause() {
        accessTokenPresenter.detachView()
        super.onPause()
    }

    private fun login() {
        // A null text becomes an empty string, so an untouched field takes the empty-password path
        // below.
        val password = passwordInput.text?.toString().orEmpty()
        passwordInput.hideKeyboard()
        if (password.isEmpty()) {
            showErrorText(TranslationUtil.getString(requireContext(), R.string.Input_your_password))
            return
        }
        // Hides the error of an earlier attempt before the new request starts.
        errorText.isVisible = false
        showLoading()

        val deviceId = getDeviceId(sharedPreferences)
        val deviceData = DeviceData(Build.BRAND, Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE,
            getAppVersion(sharedPreferences))
        val loginData = LoginDataUserPass(username, password, getApiRealm(sharedPreferences), deviceId, deviceData)
        // The application context is captured because the token callback can arrive after the
        // fragment has left, when requireContext would throw.
        val context = requireContext().applicationContext
        // The push token is registered with the login; without one the login still goes ahead.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val fcmToken = if (task.isSuccessful) task.result.orEmpty() else ""
            accessTokenPresenter.loadToken(context, loginData, fcmToken)
        }
    }

    override fun loadedAccessToken(accessToken: AccessToken) {
        passwordInput.setText(R.string.empty)
        // With more than one realm (for example, two), loading stops and the user picks a realm.
        // One realm or none continues to the Firebase step.
        if (accessToken.realms.size > 1) {
            hideLoading()
            Navigation.findNavController(requireActivity(), R.id.login_navigation_host)
                .navigate(R.id.action_navigation_from_input_password_to_choose_realm)
            return
        }
        val firebaseUser = accessToken.firebaseUser
        // Without Firebase credentials the Firebase sign-in is skipped.
        if (firebaseUser == null) {
            proceedWithLoginFlow()
        } else {
            // The listener is bound to the activity, so the Tasks API removes it when the activity
            // stops and a late result is dropped.
            FirebaseAuth.getInstance().signInWithEmailAndPassword(firebaseUser.username, firebaseUser.password)
                .addOnCompleteListener(requireActivity()) { task ->
                    if (task.isSuccessful) {
                        Timber.i("signInWithEmail:success")
                        proceedWithLoginFlow()
                    } else {
                        Timber.e("signInWithEmail:failure ${task.exception}")
                        // Wrapped in a plain Throwable, so showError records it and takes the
                        // generic-message branch.
                        showError(Throwable("signInWithEmail:failure ${task.exception}"))
                    }
                }
        }
    }

    /**
     * Acts only when the host is LoginActivity. Under any other host nothing happens, and the
     * loading indicator stays on.
     */
    private fun proceedWithLoginFlow() {
        (activity as? LoginActivity)?.let { loginActivity ->
            hideLoading()
            // Passes the login screen's progress on, so the main screen's indicator continues from
            // it. fromLogin makes the main screen log this as a login loading time.
            MainActivity.newInstance(loginActivity, loginActivity.getProgress(), fromLogin = true)
            loginActivity.finish()
            // Called after finish, so the closing login screen and the new main screen switch
            // without animation.
            loginActivity.overridePendingTransition(R.anim.no_transition, R.anim.no_transition)
        }
    }

    /**
     * The login answered with a reset id: the user has to set a new password first.
     */
    override fun takeUserToInputPassword(password: String) {
        hideLoading()
        Navigation.findNavController(requireActivity(), R.id.login_navigation_host).navigate(
            LoginInputPasswordFragmentDirections.actionLoginInputPasswordToLoginResetPassword(password)
        )
    }

    override fun showError(error: Throwable) {
        hideLoading()
        // Every error is recorded, including wrong credentials, before the context check can
        // return.
        FirebaseCrashlytics.getInstance().recordException(error)
        // A detached fragment has no context, so nothing is shown.
        val context = context ?: return
        // The two specific exceptions are tested before FlexAPIException. For a FlexAPIException
        // with code 500 and message "x", the text is the generic message followed by " (500: x)".
        val text = when (error) {
            is FlexAPIInvalidCredentialsException -> TranslationUtil.getString(context, R.string.wrong_username_or_password)
            is FlexAPIUnauthorizedEnterpriseVersionException -> TranslationUtil.getString(context, R.string.unauthorized_enterprise_version)
            is FlexAPIException -> TranslationUtil.getString(context, R.string.error_something_went_wrong) + " (${error.code}: ${error.message})"
            else -> TranslationUtil.getString(context, R.string.error_something_went_wrong)
        }
        // Without a view the inline error cannot be shown, so a short toast carries the same text.
        if (view != null) showErrorText(text) else Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    private fun showErrorText(text: String) {
        passwordInput.tintBackgroundRes(R.color.red)
        errorText.text = text
        errorText.isVisible = true
    }

    private fun showLoading() {
        (activity as? LoginActivity)?.showLoginIndicator()
    }

    private fun hideLoading() {
        (activity as? LoginActivity)?.hideLoginIndicator()
    }
}
