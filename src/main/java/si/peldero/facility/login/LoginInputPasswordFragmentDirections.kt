/*
 * Builds the two NavDirections that leave the password input screen: one to request-reset-password
 * carrying "username", and one to reset-password carrying "id". Each private data class pairs a
 * fixed action id with a Bundle that holds its single string argument. Only the companion
 * factories create these classes, and since the factories always pass the argument, the
 * single-space defaults are never used through them.
 */
package si.peldero.facility.login

import android.os.Bundle
import androidx.navigation.NavDirections
import si.peldero.facility.R

class LoginInputPasswordFragmentDirections private constructor() {
  private data class ActionNavigationFromInputPasswordToRequestResetPassword(
    public val username: String = " "
  ) : NavDirections {
    override public fun getActionId(): Int =
      R.id.action_navigation_from_input_password_to_request_reset_password

    override public fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("username", this.username)
      return result
    }
  }

  private data class ActionLoginInputPasswordToLoginResetPassword(
    public val id: String = " "
  ) : NavDirections {
    override public fun getActionId(): Int =
      R.id.action_login_inputPassword_to_login_resetPassword

    override public fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("id", this.id)
      return result
    }
  }

  public companion object {
    public
        fun actionNavigationFromInputPasswordToRequestResetPassword(username: String): NavDirections =
        ActionNavigationFromInputPasswordToRequestResetPassword(username)

    public fun actionLoginInputPasswordToLoginResetPassword(id: String): NavDirections =
        ActionLoginInputPasswordToLoginResetPassword(id)
  }
}
