/*
 * Login request that sends its PIN under the "pin" key, with realm and device id.
 */
package si.peldero.common.models

class LoginDataPIN(pin: String, realm: String, deviceId: String)
    : LoginData(loginType = LoginData.TYPE_PIN, pin = pin, realm = realm, deviceId = deviceId)
