/*
 * Carries per-notification display data: the channel, color, priority, icon, sound URI and
 * grouping. The constructor gives System-group defaults, and init then derives everything from a
 * Notification and optional RecipientInfo, first via the Channel, then the sound URI, priority,
 * icon and group. Group name and id are finally made per facility by prefixing and shifting.
 */
package si.peldero.facility.notification

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import si.peldero.facility.R
import si.peldero.facility.util.NotificationSound
import si.peldero.facility.util.SoundUtil

class MetaData() {

	@SerializedName("channel")
	@Expose
	var channel: Channel = Channel()

	@SerializedName("color")
	@Expose
	var color: String? = null

	@SerializedName("group")
	@Expose
	var group: String

	@SerializedName("id_group")
	@Expose
	var groupId: Int = 0

	@SerializedName("priority")
	@Expose
	var priority: Int = 0

	var soundUri: Uri?
	var icon: Int = 0

	/**
	 * With the default channel importance of 3, IMPORTANCE_DEFAULT, priority starts as
	 * PRIORITY_DEFAULT.
	 */
	init {
		group = NotificationGroupId.System.group
		groupId = NotificationGroupId.System.id
		priority = priorityFromImportance(channel.importance)
		soundUri = SoundUtil.DEFAULT_NOTIFICATION_URI
		icon = R.drawable.ic_logo
	}

	/**
	 * channel.init must run first because the sound URI and priority below are read from the
	 * channel's updated sound and importance.
	 */
	fun init(context: Context, notification: Notification, info: RecipientInfo?, useDefault: Boolean) {
		channel.init(context, notification, info, useDefault)
		// soundUri keeps its previous value when no NotificationSound matches the channel sound.
		NotificationSound.values().forEach {
			if (it.sound == channel.sound) {
				soundUri = SoundUtil.getUri(context.resources, it)
			}
		}

		if (color == null) {
			color = "#${Integer.toHexString(ContextCompat.getColor(context, R.color.blue_dark))}"
		}
		priority = priorityFromImportance(channel.importance)

		val notificationType = NotificationUtil.getNotificationType(notification.notificationType)
		icon = NotificationUtil.getNotificationIcon(
			notification.notificationType,
			notification.parameters.assignmentType,
			notification.parameters.consumptionTypeId,
			notification.parameters.feedbackTypeId
		)

		// Typed groups get a name built from the matching parameter id; any other group uses its
		// enum value directly.
		group = when (notificationType.group) {
			NotificationGroup.Assignment -> NotificationUtil.getGroupAssignment(notification.parameters.assignmentType)
			NotificationGroup.AssignmentUrgent -> NotificationUtil.getGroupAssignmentUrgent(notification.parameters.assignmentType)
			NotificationGroup.Consumption -> NotificationUtil.getGroupConsumption(notification.parameters.consumptionTypeId)
			NotificationGroup.Feedback -> NotificationUtil.getGroupFeedback(notification.parameters.feedbackTypeId)
			NotificationGroup.LostAndFound -> NotificationUtil.getGroupLostAndFound(notification.parameters.feedbackTypeId)
			else -> notificationType.group.value
		}
		// If no NotificationGroupId has this name, groupId stays at its earlier value.
		NotificationGroupId.values().firstOrNull { it.group == group }?.let { groupId = it.id }
		// Groups are kept apart per facility
		val facilityId = notification.parameters.facilityId ?: -1
		// Example: facilityId 3, group "x", groupId 10 gives "3_x" and 7; with facilityId -1 the
		// id rises by one instead.
		group = "${facilityId}_$group"
		groupId -= facilityId
	}

	override fun toString(): String {
		return "channel: {$channel}; color: '$color'; group: '$group'; groupId: $groupId; priority: $priority"
	}

	/**
	 * Maps channel importance to pre-channel priority; unknown values fall back to
	 * PRIORITY_DEFAULT.
	 */
	private fun priorityFromImportance(importance: Int) =
		when (importance) {
			NotificationManager.IMPORTANCE_UNSPECIFIED, NotificationManager.IMPORTANCE_NONE, NotificationManager.IMPORTANCE_MIN -> NotificationCompat.PRIORITY_MIN
			NotificationManager.IMPORTANCE_LOW -> NotificationCompat.PRIORITY_LOW
			NotificationManager.IMPORTANCE_DEFAULT -> NotificationCompat.PRIORITY_DEFAULT
			NotificationManager.IMPORTANCE_HIGH -> NotificationCompat.PRIORITY_HIGH
			NotificationManager.IMPORTANCE_MAX -> NotificationCompat.PRIORITY_MAX
			else -> NotificationCompat.PRIORITY_DEFAULT
		}
}
