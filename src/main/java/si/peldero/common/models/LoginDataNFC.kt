/*
 * Login request that sends its NFC value under the "nfc" key, with realm and device id.
 */
package si.peldero.common.models

class LoginDataNFC(nfc: String, password: String, realm: String, deviceId: String)
    : LoginData(loginType = LoginData.TYPE_NFC, nfc = nfc, realm = realm, deviceId = deviceId)
