/*
 * Gson-mapped reply to a password reset request, holding a result or error and the execution time.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

class RequestResetPasswordDataResponse(
        @SerializedName("result")
        var result: String? = null,

        @SerializedName("error")
        var error: String? = null,

        @SerializedName("execution_time")
        var executionTime: String = ""
)
