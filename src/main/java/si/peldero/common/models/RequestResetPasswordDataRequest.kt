/*
 * Gson request body that sends the email under the key "email", empty by default.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

class RequestResetPasswordDataRequest(
    @SerializedName("email")
    var email: String = ""
)
