/*
 * Notification groups, each paired in value with a fixed lowercase snake_case string that differs
 * from the constant's own name.
 */
package si.peldero.facility.notification

enum class NotificationGroup(val value: String) {
    System("system"),
    Space("space"),
    Consumption("consumption"),
    Assignment("assignment"),
    AssignmentUrgent("assignment_urgent"),
    LostAndFound("lost_and_found"),
    Feedback("feedback"),
    Escalation("escalation"),
    Other("other"),
}
