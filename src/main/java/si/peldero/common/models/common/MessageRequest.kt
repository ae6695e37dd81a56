/*
 * Gson model for a request that sends one message text to a list of recipient ids.
 */
package si.peldero.common.models.common

import com.google.gson.annotations.SerializedName

data class MessageRequest(
    @SerializedName("message") val message: String,
    @SerializedName("recipients") val recipients: List<Long>,
)
