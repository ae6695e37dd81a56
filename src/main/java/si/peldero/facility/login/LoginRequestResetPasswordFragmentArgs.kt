/*
 * Turns a navigation Bundle back into the typed username argument, using the default " " when the
 * "username" key is absent.
 */
package si.peldero.facility.login

import android.os.Bundle

data class LoginRequestResetPasswordFragmentArgs(
    val username: String = " "
) {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LoginRequestResetPasswordFragmentArgs {
            bundle.classLoader = LoginRequestResetPasswordFragmentArgs::class.java.classLoader
            return LoginRequestResetPasswordFragmentArgs(
                    if (bundle.containsKey("username")) {
                        bundle.getString("username") ?:
                        throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")
                    } else " ")
        }
    }
}
