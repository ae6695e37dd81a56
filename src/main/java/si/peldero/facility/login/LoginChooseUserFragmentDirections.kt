/*
 * Builds the NavDirections from the choose-user screen to password input, putting the username in
 * the Bundle under "username", the key LoginInputPasswordFragmentArgs.fromBundle reads. The
 * constructor is private, so instances come only from the companion factory.
 */
package si.peldero.facility.login

import android.os.Bundle
import androidx.navigation.NavDirections
import si.peldero.facility.R

class LoginChooseUserFragmentDirections private constructor() {
  private data class ActionNavigationFromChooseUserToInputPassword(
    public val username: String = " "
  ) : NavDirections {
    override public fun getActionId(): Int =
      R.id.action_navigation_from_choose_user_to_input_password

    override public fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("username", this.username)
      return result
    }
  }

  public companion object {
    public
        fun actionNavigationFromChooseUserToInputPassword(username: String): NavDirections =
        ActionNavigationFromChooseUserToInputPassword(username)
  }
}
