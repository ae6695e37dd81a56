/*
 * Login request that nests username and password in the "login" map, and can add optional device
 * data.
 */
package si.peldero.common.models

class LoginDataUserPass(username: String, password: String, realm: String, deviceId: String, data: DeviceData?)
    : LoginData(loginType = LoginData.TYPE_USER_PASS, realm = realm, deviceId = deviceId, username = username,
    password = password, deviceData = data)
