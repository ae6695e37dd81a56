/*
 * Holds five notification counts, split into tasks, repairs and commented items.
 */
package si.peldero.facility.tasks

data class BottomNotificationData (
    val primaryTaskNotificationCount: Int,
    val secondaryTasksNotificationCount: Int,
    val primaryRepairsNotificationCount: Int,
    val secondaryRepairsNotificationCount: Int,
    val commentedNotificationCount: Int,
)
