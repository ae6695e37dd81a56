/*
 * Collects the login username, stores it under "login_username" in shared preferences and passes
 * it to the password screen through the login navigation graph. The confirm button and the
 * keyboard's done action both run onConfirmedClicked, which rejects an empty field with a toast.
 * Each time the fragment resumes it may skip itself. With a stored access token and the
 * "has_multiple_realms" flag it opens realm selection; otherwise a saved username goes straight on
 * to the password screen. The back press and the activity's change-realm listener lead to the
 * realm screens.
 */
package si.peldero.facility.login

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.edit
import androidx.navigation.Navigation
import com.google.firebase.crashlytics.FirebaseCrashlytics
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getLoginUsername
import si.peldero.common.preferences.loginAccountsContainRealm
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setActionDoneListener

class LoginInputUsernameFragment : BaseFragment(),  LoginActivity.ChangeRealmListener {
    override fun getLayoutId(): Int = R.layout.login_input_username_fragment

    override fun initUI(context: Context, savedInstanceState: Bundle?) {

        FacilityApplication.netComponent.inject(this)

        // The field is prefilled with the last saved username, so a returning user only has to
        // confirm it.
        requireView().findViewById<AppCompatEditText>(R.id.login_input_username_input).setText(
            getLoginUsername(sharedPreferences)
        )

        requireView().findViewById<AppCompatEditText>(R.id.login_input_username_input).setActionDoneListener { onConfirmedClicked() }
        requireView().findViewById<Button>(R.id.login_input_username_confirm).text = TranslationUtil.getString(
            context,
            R.string.confirm
        )
        requireView().findViewById<Button>(R.id.login_input_username_confirm).setOnClickListener {
            onConfirmedClicked()
        }

        // The callback is registered with this fragment as its lifecycle owner, so the dispatcher
        // only uses it while the fragment is started and drops it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            callback
        )

    }

    private fun onConfirmedClicked() {
        val username = requireView().findViewById<AppCompatEditText>(R.id.login_input_username_input).text
        // Only a truly empty field is rejected; a field holding just spaces passes this check and
        // is saved as it is.
        if(username.isNullOrEmpty()){
            Toast.makeText(requireContext(), R.string.Input_your_username, Toast.LENGTH_SHORT)
                .show()
        }else {
            val name = requireView().findViewById<AppCompatEditText>(R.id.login_input_username_input).text.toString()
            requireView().findViewById<AppCompatEditText>(R.id.login_input_username_input).hideKeyboard()

            FirebaseCrashlytics.getInstance().setCustomKey("user name", name)

            // commit = true writes synchronously, so the username is already stored when
            // navigation starts and when a later onResume reads it back.
            sharedPreferences.edit(commit = true) {
                putString("login_username", name)
            }
            Navigation.findNavController(
                requireActivity(),
                R.id.login_navigation_host
            )
                .navigate(
                    LoginInputUsernameFragmentDirections.actionNavigationFromInputUsernameToInputPassword(
                        name
                    )
                )
        }
    }

    override fun onResume() {
        super.onResume()

        (activity as? LoginActivity)?.showChangeRealmIcon(true, this)
        // The realm check wins over the saved username. With a token and several realms the user
        // picks a realm first; otherwise any saved username skips this screen, including one just
        // stored by onConfirmedClicked.
        if(getAccessToken(sharedPreferences).isNotEmpty() && sharedPreferences.getBoolean("has_multiple_realms", false)){
            Navigation.findNavController(
                requireActivity(),
                R.id.login_navigation_host
            )
                .navigate(
                    R.id.action_navigation_login_input_username_to_change_realm_fragment
                )
        }else if(getLoginUsername(sharedPreferences).isNotEmpty()){
            Navigation.findNavController(
                requireActivity(),
                R.id.login_navigation_host
            )
                .navigate(
                    LoginInputUsernameFragmentDirections.actionNavigationFromInputUsernameToInputPassword(
                        getLoginUsername(sharedPreferences)
                    )
                )
        }
    }

    // Back goes to realm selection only when the saved accounts contain a realm
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // The callback is always enabled, so when no stored account has a realm the press is
            // consumed and back does nothing on this screen.
            if(sharedPreferences.loginAccountsContainRealm()){
                Navigation.findNavController(
                    requireActivity(),
                    R.id.login_navigation_host
                )
                    .navigate(
                        R.id.action_navigation_from_input_username_to_change_realm_fragment
                    )
            }
        }
    }

    /**
     * This fragment hands itself to the activity as the listener in onResume through
     * showChangeRealmIcon, and the call leads to the realm input screen.
     */
    override fun onChangeRealm() {
        Navigation.findNavController(
            requireActivity(),
            R.id.login_navigation_host
        )
            .navigate(
                R.id.action_navigation_from_input_username_to_input_realm
            )

    }
}
