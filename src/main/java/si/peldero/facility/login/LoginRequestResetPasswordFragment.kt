/*
 * Asks the backend, through RequestResetPasswordPresenter, to send a password reset for the
 * current login, then moves to a response screen that shows success or failure. The address is the
 * saved login username, or the navigation argument when nothing is saved. When it is not a valid
 * e-mail, the screen shows a contact-the-admin text and its button only goes back. The presenter
 * is attached in initUI and onResume and detached in onPause, and it reports back through
 * onRequestResetPassword or showError. The login indicator on LoginActivity is shown before the
 * request and hidden after navigating to the result.
 */
package si.peldero.facility.login

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.navigation.Navigation
import com.google.firebase.crashlytics.FirebaseCrashlytics
import javax.inject.Inject
import si.peldero.common.models.RequestResetPasswordDataResponse
import si.peldero.common.preferences.getApiUrl
import si.peldero.common.preferences.getLoginUsername
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.isValidEmail
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.withMainContext
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.ui.TranslationTextView
import si.peldero.network.FacilityInterceptor
import si.peldero.network.RequestResetPasswordContract
import si.peldero.network.RequestResetPasswordPresenter

class LoginRequestResetPasswordFragment : BaseFragment(), RequestResetPasswordContract.View {
    override fun getLayoutId(): Int = R.layout.login_request_reset_password_fragment

    @Inject lateinit var requestResetPasswordPresenter: RequestResetPasswordPresenter
    @Inject lateinit var facilityInterceptor: FacilityInterceptor
    /**
     * This field is set once in initUI and later read by the click handler and the error paths, so
     * it must be assigned before the confirm button can fire.
     */
    private lateinit var email: String

    override fun initUI(context: Context, savedInstanceState: Bundle?) {

        FacilityApplication.netComponent.inject(this)
        requestResetPasswordPresenter.attachView(this)

        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            callback
        )

        // The saved username takes precedence; the "username" navigation argument is used only
        // when nothing is stored.
        email = if (getLoginUsername(sharedPreferences).isNotEmpty()) {
            getLoginUsername(sharedPreferences)
        } else {
            LoginRequestResetPasswordFragmentArgs.fromBundle(requireArguments()).username
        }

        val isEmailValid = email.isValidEmail
        (activity as? LoginActivity)?.showChangeRealmIcon()

        requireView().findViewById<TranslationTextView>(R.id.login_request_reset_password_message).text =
            if (isEmailValid) {
                TranslationUtil.getString(context, R.string.send_temporary_password)
            } else {
                TranslationUtil.getString( context, R.string.resetpassword_new_password)
            }
        requireView().findViewById<TranslationTextView>(R.id.login_request_reset_password_description).text =
            if (isEmailValid) {
                TranslationUtil.getString(context, R.string.request_reset_password_description)
            } else {
                TranslationUtil.getString(context, R.string.common_contact_admin)
            }
        requireView().findViewById<TextView>(R.id.login_request_reset_password_user).text = email

        requireView().findViewById<Button>(R.id.login_request_reset_password_confirm).text =
            if (isEmailValid) {
                TranslationUtil.getString(context, R.string.intercom_send)
            } else {
                TranslationUtil.getString(context, R.string.common_back_to_login)
            }

        // Without a valid e-mail the button only leads back to the login
        if (isEmailValid) {
            requireView().findViewById<Button>(R.id.login_request_reset_password_confirm)
                .setOnClickListener {
                    requestPasswordChange()
                }
        }else{
            requireView().findViewById<Button>(R.id.login_request_reset_password_confirm)
                .setOnClickListener {
                    // Activity.onBackPressed goes through the dispatcher, so the callback declared
                    // below takes the user to the password screen.
                    requireActivity().onBackPressed()
                }
        }

    }

    override fun onResume() {
        super.onResume()

        (activity as? LoginActivity)?.showChangeRealmIcon()
        // The interceptor is pointed at the stored API URL on every resume, before this screen
        // sends any request.
        facilityInterceptor.setInterceptor(getApiUrl(sharedPreferences))
        requestResetPasswordPresenter.attachView(this)
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
    }

    private fun requestPasswordChange() {
        // Exceptions thrown by the presenter call itself are recorded and turned into the failure
        // screen. Failures the presenter reports go through showError instead.
        try {
            showLoading()
            requestResetPasswordPresenter.requestResetPassword(requireContext(), email)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            showError(email, "password change request error", e)
        }
    }

    /**
     * This is shared by the catch block above and the presenter. It prints the cause, records it
     * in Crashlytics and navigates to the failure response.
     */
    override fun showError(email: String, error: String, cause: Throwable) {
        cause.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(cause)
        showErrorMessage(email, error)
    }

    override fun onRequestResetPassword(
        email: String,
        response: RequestResetPasswordDataResponse,
    ) {
        // The handler goes through an IO coroutine and then back to the main context, because
        // navigation and the login indicator have to be touched on the main thread.
        launchOnIO {
            withMainContext {
                // A non-null result counts as success and its text is passed on. A null result
                // takes the error path with response.error, or with an empty string when that is
                // null too.
                response.result?.let {
                    showSuccessMessage(email, it)
                } ?: run {
                    showErrorMessage(email, response.error.orEmpty())
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // This pairs with attachView in onResume, so the presenter holds no view while the
        // fragment is paused.
        requestResetPasswordPresenter.detachView()
    }

    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Back always returns to the password screen with the saved username, even when the
            // e-mail came from the navigation argument.
            Navigation.findNavController(
                requireActivity(),
                R.id.login_navigation_host
            ).navigate(
                LoginRequestResetPasswordFragmentDirections.actionNavigationFromRequestResetPasswordToInputPassword(
                    getLoginUsername(sharedPreferences)
                )
            )
        }
    }

    private fun showLoading() {
        (activity as? LoginActivity)?.showLoginIndicator()
    }

    private fun hideLoading() {
        (activity as? LoginActivity)?.hideLoginIndicator()
    }

    /**
     * Navigation is requested before hideLoading, so the indicator stays visible until the
     * response screen is on its way.
     */
    private fun showSuccessMessage(email: String, response: String) {
        Navigation.findNavController(
            requireActivity(),
            R.id.login_navigation_host
        ).navigate(
            LoginRequestResetPasswordFragmentDirections.actionNavigationFromRequestResetPasswordToResetPasswordResponse(
                true,
                TranslationUtil.getString(
                    requireContext(),
                    R.string.login_email_sent_successfully_msg
                ),
                email
            )
        )
        hideLoading()
    }

    /**
     * This navigates to the response screen with the success flag set to false and translated
     * failure texts.
     */
    private fun showErrorMessage(email: String, error: String) {
        Navigation.findNavController(
            requireActivity(),
            R.id.login_navigation_host
        ).navigate(
            LoginRequestResetPasswordFragmentDirections.actionNavigationFromRequestResetPasswordToResetPasswordResponse(
                false,
                TranslationUtil.getString( requireContext(), R.string.email_could_not_be_sent_to),
                TranslationUtil.getString( requireContext(), R.string.error_try_again)
            )
        )

        hideLoading()
    }

}
