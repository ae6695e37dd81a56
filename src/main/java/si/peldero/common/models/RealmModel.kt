/*
 * Realm details read by Gson; apiUrl, hotelName, logoUrl and realm have private setters, so
 * outside code only reads them, while isCloudApi and accessToken stay writable.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

class RealmModel {

    @SerializedName("api_url")
    var apiUrl: String? = null
        private set

    @SerializedName("hotel_name")
    var hotelName: String? = null
        private set

    @SerializedName("is_cloud")
    var isCloudApi: Boolean = false

    @SerializedName("logo_url")
    var logoUrl: String? = null
        private set

    @SerializedName("realm")
    var realm: String? = null
        private set

    @SerializedName("access_token")
    var accessToken: String = ""

}
