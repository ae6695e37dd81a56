/*
 * An API exception whose error detail is the raw error body text, with no JSON parsing, unlike the
 * parent's Response constructor.
 */
package si.peldero.common.throwable

import retrofit2.Response

class FlexAPIInvalidCredentialsException(
    code: Int,
    headers: String,
    message: String?,
    responseString: String?,
    cause: Throwable? = null
) : FlexAPIException(code, headers, message, responseString, cause) {
    /**
     * Reading errorBody() consumes the body, so it can be read only once per response.
     */
    constructor(response: Response<*>, cause: Throwable? = null) : this(
        code = response.code(),
        headers = response.headers().toString(), // toString() returns formatted headers dump
        message = response.message(),
        responseString = response.errorBody()?.string(),
        cause
    )
}
