/*
 * Shows the outcome of a password reset, using the success, message and description read from the
 * fragment's arguments. It picks a green or red icon and the matching texts for that outcome. Both
 * the system back gesture and the go-back button lead to one back callback, which chooses login,
 * realm or intro from the realm state in sharedPreferences. The button works by calling
 * onBackPressed, so it relies on the callback registered at the start of initUI.
 */
package si.peldero.facility.login

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.navigation.Navigation

import si.peldero.common.preferences.hasRealm
import si.peldero.common.preferences.loginAccountsContainRealm
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.ui.TranslationTextView
import si.peldero.facility.util.setImageTintRes
import si.peldero.facility.util.showIf

class LoginResetPasswordResponseFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.login_reset_password_response_fragment
    }

    // Back goes to login, realm selection or intro, depending on the stored realm
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            when {
                sharedPreferences.hasRealm() -> {
                    when {
                        sharedPreferences.loginAccountsContainRealm() -> {
                            Navigation.findNavController(requireActivity(), R.id.login_navigation_host)
                                .navigate(R.id.action_navigation_from_reset_password_response_to_login)
                        }
                        else -> {
                            Navigation.findNavController(requireActivity(), R.id.login_navigation_host)
                                .navigate(R.id.action_navigation_from_reset_password_response_to_realm)
                        }
                    }
                }
                else -> {
                    Navigation.findNavController(requireActivity(), R.id.login_navigation_host)
                        .navigate(R.id.action_navigation_from_reset_password_response_to_intro)
                }
            }
        }
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        // Registered with the fragment as lifecycle owner, so the callback is active only while
        // this fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
        (this.activity as? LoginActivity)?.showChangeRealmIcon()
        // Missing arguments give null args, and the fallbacks below then show a failure screen
        // with empty strings.
        val args = arguments?.let { LoginResetPasswordResponseFragmentArgs.fromBundle(it) }
        val isSuccess = args?.success ?: false
        val message = args?.message ?: ""
        val description = args?.description ?: ""
        val icon = requireView().findViewById<ImageView>(R.id.login_reset_password_response_icon)
        icon.setImageResource(
            if (isSuccess) R.drawable.ic_assignment_state_approved else R.drawable.ic_assignment_state_approved_submitted
        )
        icon.setImageTintRes(if (isSuccess) R.color.teal_green else R.color.red)
        // The blank checks catch both an empty string and the single-space defaults of the Args
        // and Directions classes. For example, a message of " " is replaced by the translated
        // fallback.
        val messageValid = message.isNotBlank()
        val descriptionValid = description.isNotBlank()
        if (isSuccess) {
            requireView().findViewById<TranslationTextView>(R.id.login_reset_password_response_message).text =
                if (messageValid) message else TranslationUtil.getString(context, R.string.login_password_changed_msg)
            requireView().findViewById<TranslationTextView>(R.id.login_reset_password_response_description).apply {
                text = if (descriptionValid) description else null
                // On success, a blank description hides the view instead of showing fallback text.
                showIf { descriptionValid }
            }
        } else {
            requireView().findViewById<TranslationTextView>(R.id.login_reset_password_response_message).text =
                if (messageValid) message else TranslationUtil.getString(context, R.string.error_something_went_wrong)
            requireView().findViewById<TranslationTextView>(R.id.login_reset_password_response_description).apply {
                // On failure, the description view's visibility is not changed here, and a generic
                // retry hint fills in for a blank description.
                text = if (descriptionValid) description else TranslationUtil.getString(context, R.string.error_try_again)
            }
        }
        requireView().findViewById<Button>(R.id.login_reset_password_response_go_back).setOnClickListener {
            // Going through the activity's back dispatch means the button and the system back
            // gesture take the same path through callback.
            requireActivity().onBackPressed()
        }
    }
}
