/*
 * Gson model of a push emit: payload maps to notification, and additional_push_data maps to a
 * string map that defaults to empty rather than null.
 */
package si.peldero.facility.notification

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NotificationEmit {
    @SerializedName("payload")
    @Expose
    var notification: Notification? = null

    @SerializedName("additional_push_data")
    @Expose
    var additionalPushData: Map<String, String> = mapOf()

    override fun toString(): String {
        return "additional_push_data: $additionalPushData; notification: $notification;"
    }
}
