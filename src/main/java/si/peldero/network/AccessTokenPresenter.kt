/*
 * Logs a user in on a background coroutine and reports the outcome to the view on the main
 * context. loadToken calls the login endpoint. A response carrying a resetId sends the user to
 * password entry. Otherwise it registers the device's FCM token using the new access token, and
 * only after that succeeds does updateSettings persist the session and the view receive the token.
 * HTTP failures and thrown exceptions all end in showError. parseTokenExpiration supplies the
 * stored expiry time.
 */
package si.peldero.network

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.Timestamp
import com.google.gson.Gson

import io.jsonwebtoken.Jwts

import java.util.Calendar
import java.util.Date

import si.peldero.common.models.AccessToken
import si.peldero.common.models.LoginData
import si.peldero.common.models.TokenUpdateData
import si.peldero.common.preferences.addAccount
import si.peldero.common.preferences.getApiRealm
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getLoginUsername
import si.peldero.common.preferences.saveFirestoreSyncedTime
import si.peldero.common.preferences.saveLoginTime
import si.peldero.common.throwable.FlexAPIException
import si.peldero.common.throwable.FlexAPIInvalidCredentialsException
import si.peldero.common.throwable.FlexAPIUnauthorizedEnterpriseVersionException
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.FacilityApi
import si.peldero.network.mvp.BasePresenter

class AccessTokenPresenter(
    facilityApi: FacilityApi,
    sharedPreferences: SharedPreferences
) : BasePresenter<AccessTokenContract.View>(facilityApi, sharedPreferences) {

    /**
     * Persists only the first realm's token as the active one, while the full realm list is stored
     * as JSON; an empty realm list makes first() throw, which loadToken's catch turns into
     * showError.
     */
    private fun updateSettings(token: AccessToken) {
        val realm = token.realms.first()
        with(sharedPreferences.edit()) {
            putString("access_token", realm.accessToken)
            putLong("access_token_expiration", parseTokenExpiration(realm.accessToken).time)
            putString("pref_all_realms", Gson().toJson(token.realms))
            putString("pref_first_name", token.user?.firstname)
            putString("pref_last_name", token.user?.lastname)
            putString("pref_firestore_realm", realm.realm)
            putLong("pref_default_facility_id", token.defaultFacilityId.toLong())
            putString("pref_user_id", token.userId)
            token.language?.let { userLanguage ->
                putString("pref_user_lang", userLanguage.locale.substringBefore('-'))
                putString("pref_user_lang_id", userLanguage.id.toString())
            }
            putBoolean("has_multiple_realms", token.realms.size > 1)
            // With one realm the login is complete here; with several, choosing one completes it.
            if (token.realms.size == 1) putBoolean("pref_should_login", true)
            // commit writes synchronously, so these values are saved before the timestamps and
            // account are recorded below.
            commit()
        }
        sharedPreferences.saveFirestoreSyncedTime(System.currentTimeMillis())
        sharedPreferences.saveLoginTime(Timestamp.now().toDate().time)
        sharedPreferences.addAccount(sharedPreferences.getApiRealm(), sharedPreferences.getLoginUsername())
    }

    /**
     * The launched job is added to jobs, and every view callback is switched to the main context.
     */
    fun loadToken(context: Context, loginData: LoginData, fcmToken: String) {
        launchOnIO {
            try {
                val userAgent =
                    FacilityApi.getUserAgent(loginData.deviceId, sharedPreferences.getAppVersion())
                val response = facilityApi.login(userAgent, loginData).execute()
                if (response.isSuccessful) {
                    val token = response.body()
                    // A non-empty resetId takes priority over the token; the fallback to "" is
                    // only there because token is nullable.
                    if (!token?.resetId.isNullOrEmpty()) {
                        withMainContext {
                            mvpView?.takeUserToInputPassword(token?.resetId ?: "")
                        }
                    } else {
                        response.body()?.let { innerToken ->
                            val tokenData = TokenUpdateData(loginData.deviceId, fcmToken)
                            // Settings are saved only if this registration succeeds, so a failure
                            // here leaves earlier preferences untouched.
                            val tokenupdated = facilityApi.updateToken(innerToken.accessToken, userAgent, tokenData).execute()
                            if (tokenupdated.isSuccessful) {
                                updateSettings(innerToken)
                                withMainContext {
                                    mvpView?.loadedAccessToken(innerToken)
                                }
                            } else {
                                withMainContext { mvpView?.showError(FlexAPIException(tokenupdated)) }
                            }
                        }
                    }
                } else {
                    withMainContext {
                        // 401 and 406 get dedicated exception types so the view can tell bad
                        // credentials from a rejected app version; any other code gets the generic
                        // FlexAPIException.
                        when (response.code()) {
                            401 ->
                                mvpView?.showError(FlexAPIInvalidCredentialsException(response))
                            406 ->
                                mvpView?.showError(FlexAPIUnauthorizedEnterpriseVersionException(response))
                            else ->
                                mvpView?.showError(FlexAPIException(response))
                        }
                    }
                }
            } catch (t: Exception) {
                withMainContext {
                    mvpView?.showError(t)
                }
            }
        }.also {
            jobs.add(it)
        }
    }

    companion object {
        /**
         * "h.p.s" is cut to "h.p.", which jjwt accepts as an unsigned JWT; with 180 seconds of
         * skew, a token that expired less than three minutes ago still parses, while an older one
         * throws.
         */
        fun parseTokenExpiration(accessToken: String): Date {
            // Keep only header and payload so the claims can be read without the signing key
            val withoutSignatureToken = accessToken.substring(0, accessToken.lastIndexOf('.') + 1)
            val jwt = Jwts.parser()
                .setAllowedClockSkewSeconds(180)
                .parseClaimsJwt(withoutSignatureToken)
            // Without an exp claim, the token is treated as valid until 23:59:59.999 local time
            // today.
            return jwt.body?.expiration ?: Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }.time
        }
    }
}
