/*
 * Holds the reset-password screen's "id" argument and rebuilds it from a navigation Bundle, using
 * a single space when the key is absent.
 */
package si.peldero.facility.login

import android.os.Bundle

data class LoginResetPasswordFragmentArgs(val id: String = " ") {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LoginResetPasswordFragmentArgs {
            bundle.classLoader = LoginResetPasswordFragmentArgs::class.java.classLoader
            val __id : String
            if (bundle.containsKey("id")) {
                // A present key holding null is rejected, unlike a missing key.
                __id = bundle.getString("id") ?: throw IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.")
            } else {
                __id = " "
            }
            return LoginResetPasswordFragmentArgs(__id)
        }
    }

}
