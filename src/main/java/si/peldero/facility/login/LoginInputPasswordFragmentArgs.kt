/*
 * Reads the password screen's username argument from a navigation Bundle. If the key is missing,
 * the single-space default is used; if the key is present with a null value, an
 * IllegalArgumentException is thrown.
 */
package si.peldero.facility.login

import android.os.Bundle

public data class LoginInputPasswordFragmentArgs(
  public val username: String = " "
) {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): LoginInputPasswordFragmentArgs {
      bundle.setClassLoader(LoginInputPasswordFragmentArgs::class.java.getClassLoader())
      val __username : String?
      if (bundle.containsKey("username")) {
        __username = bundle.getString("username")
        if (__username == null) {
          throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")
        }
      } else {
        __username = " "
      }
      return LoginInputPasswordFragmentArgs(__username)
    }
  }
}
