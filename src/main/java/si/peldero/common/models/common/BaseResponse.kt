/*
 * Gson model for a response that carries only a success flag.
 */
package si.peldero.common.models.common

import com.google.gson.annotations.SerializedName

data class BaseResponse(
    @SerializedName("success") val success: Boolean
)
