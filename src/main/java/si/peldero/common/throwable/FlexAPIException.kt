package si.peldero.common.throwable

import org.json.JSONObject
import retrofit2.Response

/**
 * The exception message prefers errorDetail, then the HTTP status message, then a fixed fallback.
 */
open class FlexAPIException(
    val code: Int,
    val headers: String,
    message: String?,
    errorDetail: String?,
    cause: Throwable? = null
) : FlexException((errorDetail ?: message) ?: "Unknown FlexAPIException", cause) {
    constructor(response: Response<*>, cause: Throwable? = null) : this(
        code = response.code(),
        headers = response.headers().toString(), // toString() returns formatted headers dump
        message = response.message(),
        // prefer the "error" field of a JSON body, fall back to the raw body
        errorDetail = response.errorBody()?.string()?.let { rawString ->
            try {
                with(JSONObject(rawString)) {
                    // The error may be an object or a string; a missing key makes getString throw,
                    // so the raw body is used.
                    optJSONObject("error")?.toString() ?: getString("error")
                }
            } catch (ignored: Throwable) {
                rawString
            }
        },
        cause
    )
}
