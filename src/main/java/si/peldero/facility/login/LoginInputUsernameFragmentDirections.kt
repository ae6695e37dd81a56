/*
 * Builds the navigation action from the username screen to the password screen, packing the
 * username into a Bundle under "username" for the destination. Callers can only reach the
 * companion factory, because the constructor and the action class are private.
 */
package si.peldero.facility.login

import android.os.Bundle
import androidx.navigation.NavDirections
import si.peldero.facility.R

class LoginInputUsernameFragmentDirections private constructor() {
    private data class ActionNavigationFromInputUsernameToInputPassword(val username: String = " ") : NavDirections {
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("username", this.username)
            return result
        }

        override fun getActionId(): Int = R.id.action_navigation_from_username_to_input_password
    }

    companion object {
        fun actionNavigationFromInputUsernameToInputPassword(username: String): NavDirections =
            ActionNavigationFromInputUsernameToInputPassword(username)
    }
}
