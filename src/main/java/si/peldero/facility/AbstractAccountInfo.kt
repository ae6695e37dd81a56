/*
 * Holds a signed-in account's realm, user and token details and copies them into SharedPreferences
 * through setSharedPref. The stored values are read only by that method, which writes them through
 * one editor and commits them together.
 */
package si.peldero.facility

import android.content.SharedPreferences
import java.util.Date

open class AbstractAccountInfo(
    username: String,
    realmCode: String,
    password: String,
    private val accessToken: String,
    accessTokenExpiration: Long,
    private val realmName: String,
    private val defaultFacilityId: Long,
    private val userId: String,
    private val locale: String,
    private val languageId: String,
    private val isMultipleRealm: Boolean,
    private val isCloudApi: Boolean,
    private val realmUrl: String,
    resetId: String,
    private val iconUrl: String
) {

    fun setSharedPref(sharedPref: SharedPreferences) {
        val editor: SharedPreferences.Editor = sharedPref.edit()
        editor.putBoolean("pref_is_cloud_api", isCloudApi)
        editor.putString("pref_realm_url", realmUrl)
        editor.putString("pref_api_realm", realmName)
        editor.putString("pref_realm_icon_url", iconUrl)
        // Stamped with the current time on every call, so each save counts as a fresh cache-clear
        // point.
        editor.putLong("cache_cleared_date", Date().time)
        editor.putString("access_token", accessToken)
        // pref_should_login is set to true on every save, whatever its previous value.
        editor.putBoolean("pref_should_login", true)
        // Expiration is the current time plus 10,000,000 ms, which is about 2 hours 47 minutes
        // after the call.
        editor.putLong("access_token_expiration", Date().time + 10000000L)
        // realmName is written under two keys, so pref_api_realm and pref_firestore_realm always
        // hold the same value after this method runs.
        editor.putString("pref_firestore_realm", realmName)
        editor.putLong("pref_default_facility_id", defaultFacilityId)
        editor.putString("pref_user_id", userId)
        editor.putString("pref_user_lang", locale)
        editor.putString("pref_user_lang_id", languageId)
        editor.putBoolean("has_multiple_realms", isMultipleRealm)
        // commit writes synchronously, so the values are persisted by the time setSharedPref
        // returns.
        editor.commit()
    }
}
