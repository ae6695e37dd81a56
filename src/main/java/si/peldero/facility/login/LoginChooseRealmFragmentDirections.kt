/*
 * Builds the navigation action from the realm chooser back to password input. The action packs the
 * username into the argument Bundle under the "username" key. Two instances are equal exactly when
 * their usernames match.
 */
package si.peldero.facility.login

import android.os.Bundle

import androidx.navigation.NavDirections

import si.peldero.facility.R

/**
 * Not instantiated; callers use the companion factory.
 */
class LoginChooseRealmFragmentDirections private constructor() {
  /**
   * The " " default only applies when no argument is given, and the factory always passes one.
   */
  private class ActionNavigationFromChooseRealmToInputPassword(
    private val username: String = " "
  ) : NavDirections {
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("username", this.username)
      return result
    }

    override fun getActionId(): Int = R.id.action_navigation_from_choose_realm_to_input_password

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      // Comparing javaClass rejects null and any other NavDirections type before the cast.
      if (other?.javaClass != javaClass) return false

      other as ActionNavigationFromChooseRealmToInputPassword

      if (username != other.username) return false

      return true
    }

    /**
     * Derived only from username, so it agrees with equals.
     */
    override fun hashCode(): Int {
      var result = username.hashCode()
      return result
    }

    override fun toString(): String =
        "ActionNavigationFromChooseRealmToInputPassword(username=${this.username})"
  }

  companion object {
    fun actionNavigationFromChooseRealmToInputPassword(username: String): NavDirections =
        ActionNavigationFromChooseRealmToInputPassword(username)
  }
}
