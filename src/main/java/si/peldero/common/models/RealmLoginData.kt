/*
 * Gson-mapped device id and realm token, both empty by default.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

class RealmLoginData(
    @SerializedName("device_id")
    var deviceId: String = "",

    @SerializedName("realm_token")
    var realmToken: String = ""
)
