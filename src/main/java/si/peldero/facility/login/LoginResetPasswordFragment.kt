/*
 * Runs the password reset step as the view of ResetPasswordPresenter. initUI injects and attaches,
 * reads the reset id, wires the two password fields with their visibility toggles and the confirm
 * button, and then starts the id check with the loading indicator shown. If the check has no
 * result, the user is sent to the response screen at once; otherwise the form stays usable.
 * resetPassword validates both fields and sends the new password. Every success or failure goes
 * through showResponse, which navigates with a success flag and two texts.
 */
package si.peldero.facility.login

import android.content.Context
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.navigation.Navigation

import com.google.firebase.crashlytics.FirebaseCrashlytics

import javax.inject.Inject

import si.peldero.common.models.RequestResetPasswordDataResponse
import si.peldero.common.preferences.getApiUrl
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.tintBackgroundRes
import si.peldero.network.FacilityInterceptor
import si.peldero.network.ResetPasswordContract
import si.peldero.network.ResetPasswordPresenter

/**
 * Sets a new password for the reset id from the arguments (the e-mailed link or a login answer).
 * The id is checked first; every outcome ends on the reset-password response screen.
 */
class LoginResetPasswordFragment : BaseFragment(), ResetPasswordContract.View {

    @Inject
    lateinit var facilityInterceptor: FacilityInterceptor
    @Inject
    lateinit var resetPasswordPresenter: ResetPasswordPresenter

    /**
     * Set once in initUI from the arguments; both the id check and the reset use it.
     */
    private lateinit var resetId: String

    override fun getLayoutId(): Int = R.layout.login_reset_password_fragment

    /**
     * Looked up through requireView on every access, so reading them without a view throws
     * IllegalStateException.
     */
    private val input get() = requireView().findViewById<EditText>(R.id.login_reset_password_input)
    private val input2 get() = requireView().findViewById<EditText>(R.id.login_reset_password_input2)
    private val errorText get() = requireView().findViewById<TextView>(R.id.login_reset_password_error)

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        FacilityApplication.netComponent.inject(this)
        resetPasswordPresenter.attachView(this)
        (activity as? LoginActivity)?.showChangeRealmIcon()

        resetId = LoginResetPasswordFragmentArgs.fromBundle(requireArguments()).id

        setupVisibilityToggle(R.id.visibility_toggle, input)
        setupVisibilityToggle(R.id.visibility_toggle_confirm, input2)
        requireView().findViewById<Button>(R.id.login_reset_password_confirm).apply {
            text = TranslationUtil.getString(context, R.string.confirm)
            setOnClickListener { resetPassword() }
        }

        // The id is checked before the user can set a password.
        showLoading()
        resetPasswordPresenter.checkResetPasswordId(context, resetId)
    }

    override fun onResume() {
        super.onResume()
        (activity as? LoginActivity)?.showChangeRealmIcon()
        facilityInterceptor.setInterceptor(getApiUrl(sharedPreferences))
        resetPasswordPresenter.attachView(this)
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    override fun onPause() {
        resetPasswordPresenter.detachView()
        super.onPause()
    }

    /**
     * Each toggle switches its field between hidden and shown password.
     */
    private fun setupVisibilityToggle(toggleId: Int, field: EditText) {
        val toggle = requireView().findViewById<ImageView>(toggleId)
        toggle.setOnClickListener {
            // The current transformation decides the direction: a hidden field is shown and a
            // shown one is hidden. isActivated is true while the password is visible.
            val hidden = field.transformationMethod is PasswordTransformationMethod
            field.transformationMethod =
                if (hidden) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
            toggle.isActivated = hidden
            // Puts the cursor at the end of the text. A 5-character password gives offset 5; an
            // empty or null text gives 0.
            field.setSelection(field.text?.length ?: 0)
        }
    }

    private fun resetPassword() {
        val password = input.text?.toString().orEmpty()
        val repeated = input2.text?.toString().orEmpty()
        input.hideKeyboard()
        // Empty is tested first, so two empty fields show the input-password message, not a
        // mismatch. "abc" against "abd" shows passwords_do_not_match.
        when {
            password.isEmpty() -> showErrorText(R.string.Input_your_password)
            password != repeated -> showErrorText(R.string.passwords_do_not_match)
            else -> {
                errorText.isVisible = false
                showLoading()
                resetPasswordPresenter.resetPassword(requireContext(), resetId, password)
            }
        }
    }

    override fun onCheckResetPasswordId(email: String, response: RequestResetPasswordDataResponse) {
        hideLoading()
        // A check without a result means the id is not valid (any more).
        if (response.result == null) {
            // The server's error, when there is one, becomes the description on the response
            // screen.
            showResponse(false, " ", response.error ?: " ")
        }
    }

    /**
     * Any failure of the check counts as an invalid id. The error is recorded and the response
     * screen opens with its default texts.
     */
    override fun showCheckResetPasswordIdError(email: String, message: String, error: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(error)
        showResponse(false, " ", " ")
    }

    override fun onResetPassword(email: String, response: RequestResetPasswordDataResponse?) {
        // A null response is handled like one without a result, as a failure.
        val result = response?.result
        if (result != null) {
            showResponse(true, " ", " ")
        } else {
            showResponse(false, " ", response?.error ?: " ")
        }
    }

    override fun showResetPasswordError(email: String, message: String, error: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(error)
        showResponse(false, " ", " ")
    }

    /**
     * Single-space texts let the response screen show its translated defaults.
     */
    private fun showResponse(success: Boolean, message: String, description: String) {
        hideLoading()
        // The indicator is hidden first; only the navigation is skipped when the fragment has no
        // view.
        if (view == null) return
        Navigation.findNavController(requireActivity(), R.id.login_navigation_host).navigate(
            LoginResetPasswordFragmentDirections.actionNavigationFromResetPasswordToResetPasswordResponse(
                success, message, description
            )
        )
    }

    /**
     * Only the first field is tinted, also when the second one does not match.
     */
    private fun showErrorText(textRes: Int) {
        input.tintBackgroundRes(R.color.red)
        errorText.text = TranslationUtil.getString(requireContext(), textRes)
        errorText.isVisible = true
    }

    private fun showLoading() {
        (activity as? LoginActivity)?.showLoginIndicator()
    }

    private fun hideLoading() {
        (activity as? LoginActivity)?.hideLoginIndicator()
    }
}
