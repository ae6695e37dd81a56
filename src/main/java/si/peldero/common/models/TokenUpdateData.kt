package si.peldero.common.models

import com.google.gson.annotations.SerializedName

/**
 * Payload for a device push-token update. Gson serializes it under snake_case names, and the type
 * defaults to "fcm-v2".
 */
class TokenUpdateData(
    @SerializedName("device_id")
    var deviceId: String = "",
    @SerializedName("token_value")
    var token: String = "",
    @SerializedName("token_environment")
    var tokenEnvironment: String = environment,
    @SerializedName("token_type")
    var tokenType: String = TYPE_FCM_V2
) {
    companion object {

        const val TYPE_FCM_V2 = "fcm-v2"

        /**
         * This is a getter, so each new instance gets "production" unless a caller passes another
         * environment.
         */
        val environment get() = "production"
    }
}
