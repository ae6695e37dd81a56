/*
 * Holds, for one notification group id, the notifications keyed by integer, in a LinkedHashMap
 * that keeps insertion order, for Gson mapping.
 */
package si.peldero.facility.notification

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ActiveGroupNotifications() {
	@SerializedName("id_group")
	@Expose
	var groupId = 0

	@SerializedName("notifications")
	@Expose
	var notifications: MutableMap<Int, Notification> = LinkedHashMap<Int, Notification>()

	override fun toString(): String {
		return "groupId: $groupId; notifications: $notifications;"
	}
}
