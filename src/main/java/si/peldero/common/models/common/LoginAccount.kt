/*
 * Gson model for an account's username and realm, both of which default to empty strings.
 */
package si.peldero.common.models.common

import com.google.gson.annotations.SerializedName

class LoginAccount(
    @SerializedName("username") val username: String = "",
    @SerializedName("realm") val realm: String = ""
)
