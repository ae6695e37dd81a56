/*
 * Rebuilds the reset-password response screen's arguments from a navigation Bundle. Each of
 * success, message and description is read on its own, so any missing key takes its default: false
 * or a single space.
 */
package si.peldero.facility.login

import android.os.Bundle

data class LoginResetPasswordResponseFragmentArgs(
    val success: Boolean = false,
    val message: String = " ",
    val description: String = " "
) {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LoginResetPasswordResponseFragmentArgs {
            bundle.classLoader = LoginResetPasswordResponseFragmentArgs::class.java.classLoader
            val __success : Boolean
            if (bundle.containsKey("success")) {
                // getBoolean cannot return null, so for success only the key's presence is
                // checked.
                __success = bundle.getBoolean("success")
            } else {
                __success = false
            }
            val __message : String
            if (bundle.containsKey("message")) {
                // A message key that is present but holds null throws IllegalArgumentException
                // instead of using the default, and description follows the same rule.
                __message = bundle.getString("message") ?: throw IllegalArgumentException("Argument \"message\" is marked as non-null but was passed a null value.")
            } else {
                __message = " "
            }
            val __description : String
            if (bundle.containsKey("description")) {
                __description = bundle.getString("description") ?: throw IllegalArgumentException("Argument \"description\" is marked as non-null but was passed a null value.")
            } else {
                __description = " "
            }
            return LoginResetPasswordResponseFragmentArgs(__success, __message, __description)
        }
    }

}
