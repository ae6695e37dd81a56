/*
 * An API exception that stores the response's status, headers, message and raw error body text,
 * and skips the parent's JSON extraction of an "error" field.
 */
package si.peldero.common.throwable

import retrofit2.Response

class FlexAPIUnauthorizedEnterpriseVersionException(
    code: Int,
    headers: String,
    message: String?,
    responseString: String?,
    cause: Throwable? = null
) : FlexAPIException(code, headers, message, responseString, cause) {
    /**
     * The error body is read once here and consumed, so later reads of it get nothing.
     */
    constructor(response: Response<*>, cause: Throwable? = null) : this(
        code = response.code(),
        headers = response.headers().toString(), // toString() returns formatted headers dump
        message = response.message(),
        responseString = response.errorBody()?.string(),
        cause
    )
}
