/*
 * Pairs an event with the language id used to display it.
 */
package si.peldero.facility.notificationhub

import si.peldero.common.models.Event

data class NotificationLog(
    val event: Event,
    val languageId: String
)
