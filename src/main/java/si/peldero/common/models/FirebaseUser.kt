/*
 * Holds a username and password that Gson maps to keys of the same names.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

class FirebaseUser {
    @SerializedName("username")
    var username: String = ""

    @SerializedName("password")
    var password: String = ""
}
