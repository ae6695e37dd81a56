/*
 * Gson-serialized body that pairs an id with a new password for a reset.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

class ResetPasswordDataRequest(
        @SerializedName("id")
        var id: String = "",

        @SerializedName("password")
        var password: String = ""
)
