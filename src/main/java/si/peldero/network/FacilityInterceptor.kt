/*
 * Rewrites every request to a configured scheme and host, and lets callers set per-request
 * timeouts in milliseconds through CONNECT_TIMEOUT, READ_TIMEOUT and WRITE_TIMEOUT headers, which
 * are removed before sending. Until setInterceptor parses a URL, requests keep their original
 * address. get() hands out one shared instance.
 */
package si.peldero.network

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class FacilityInterceptor : Interceptor {

    private var mScheme: String? = null
    private var mHost: String? = null

    fun setInterceptor(url: String) {
        // Prepends https to the given value and keeps only the scheme and host; an unparseable
        // value sets both to null and turns rewriting off.
        val httpUrl = "https://$url".toHttpUrlOrNull()
        mScheme = httpUrl?.scheme
        mHost = httpUrl?.host
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request: Request = chain.request()
        val builder = request.newBuilder()
        if (mScheme != null && mHost != null) {
            builder.url(request.url
                .newBuilder()
                .scheme(mScheme!!)
                .host(mHost!!)
                .build())
        }
        var connectTimeout = chain.connectTimeoutMillis()
        // The header must parse as an integer, e.g. "5000" gives a five-second timeout; a
        // non-numeric value keeps the chain default, and the header is left on the request.
        val newCts = request.headers["CONNECT_TIMEOUT"]?.toIntOrNull()
        if (newCts != null) {
            builder.removeHeader("CONNECT_TIMEOUT")
            connectTimeout = newCts
        }
        var readTimeout = chain.readTimeoutMillis()
        val newRts = request.headers["READ_TIMEOUT"]?.toIntOrNull()
        if (newRts != null) {
            builder.removeHeader("READ_TIMEOUT")
            readTimeout = newRts
        }
        var writeTimeout = chain.writeTimeoutMillis()
        val newWts = request.headers["WRITE_TIMEOUT"]?.toIntOrNull()
        if (newWts != null) {
            builder.removeHeader("WRITE_TIMEOUT")
            writeTimeout = newWts
        }
        request = builder.build()
        return chain
            .withConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .withReadTimeout(readTimeout, TimeUnit.MILLISECONDS)
            .withWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS)
            .proceed(request)
    }
    companion object {
        private var sInterceptor: FacilityInterceptor? = null
        /**
         * Creates the instance on first call and returns that same instance on every later call.
         */
        fun get(): FacilityInterceptor {
            if (sInterceptor == null) {
                sInterceptor = FacilityInterceptor()
            }
            return sInterceptor!!
        }
    }
}
