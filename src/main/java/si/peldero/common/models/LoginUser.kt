/*
 * Starts with both names null; Gson sets only the ones the JSON holds.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

/**
 * The logged-in user's names as the login API returns them. Gson leaves a missing name null.
 */
class LoginUser {
    @SerializedName("firstname")
    var firstname: String? = null

    @SerializedName("lastname")
    var lastname: String? = null
}
