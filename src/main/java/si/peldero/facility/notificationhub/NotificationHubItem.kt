/*
 * Subclass of NotificationItem for the hub list that passes its constructor arguments straight
 * through, with no click action by default.
 */
package si.peldero.facility.notificationhub

import si.peldero.facility.notification.ui.Notification
import si.peldero.facility.notification.ui.NotificationItem
import java.util.Locale

class NotificationHubItem(
    notification: Notification,
    languageId: String,
    userId: Long,
    seenLocale: Locale,
    clickAction: ((Notification) -> Unit)? = null
) : NotificationItem(notification, languageId, userId, seenLocale, clickAction)
