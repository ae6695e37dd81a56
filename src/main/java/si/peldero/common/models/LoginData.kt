/*
 * Base for the login requests, with the field names that Gson uses when it turns them into JSON.
 * The constructor takes every kind of credential, but the init block stores only the one that
 * matches loginType. Subclasses fix that type for each way of logging in.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

abstract class LoginData(
    @SerializedName("login_type") var loginType: String = LoginData.TYPE_USER_PASS,
    username: String? = null,
    password: String? = null,
    pin: String? = null,
    nfc: String? = null,
    @SerializedName("realm") var realm: String = "",
    @SerializedName("device_id") var deviceId: String = "",
    @SerializedName("device_data") var deviceData: DeviceData? = null
) {
    companion object {
        const val TYPE_PIN = "pin"
        const val TYPE_NFC = "nfc"
        const val TYPE_USER_PASS = "userpass"
    }

    @SerializedName(TYPE_PIN)
    var pin: String? = null

    @SerializedName(TYPE_NFC)
    var nfc: String? = null

    @SerializedName("login")
    var login: Map<String, String?>? = null

    /**
     * Other credential fields stay null, and an unknown loginType leaves all three unset. For
     * "userpass", username and password go into one nested "login" map.
     */
    init {
        when (loginType) {
            TYPE_PIN -> this.pin = pin
            TYPE_NFC -> this.nfc = nfc
            TYPE_USER_PASS -> this.login = mapOf(Pair("username", username), Pair("password", password))
        }
    }
}
