/*
 * Holds an authentication response read by Gson: the token, the user and default facility IDs,
 * language, Firebase user, realms and user details, each mapped from a snake_case JSON key.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName

class AccessToken {

    @SerializedName("id_user")
    var userId: String = ""

    @SerializedName("default_id_facility")
    var defaultFacilityId: String = ""

    @SerializedName("access_token")
    var accessToken: String = ""

    @SerializedName("reset_id")
    var resetId: String = ""

    @SerializedName("is_cloud_api")
    var isCloudApi: Boolean = false

    @SerializedName("language")
    var language: APILanguage? = null

    @SerializedName("firebase_user")
    var firebaseUser: FirebaseUser? = null

    /**
     * Starts as an empty list when the response omits this key.
     */
    @SerializedName("realms")
    var realms: MutableList<RealmModel> = mutableListOf()

    @SerializedName("user")
    var user: LoginUser? = null
}
