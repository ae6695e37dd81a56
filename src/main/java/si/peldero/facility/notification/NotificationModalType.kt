/*
 * Pairs each notification modal kind with its string type.
 */
package si.peldero.facility.notification

enum class NotificationModalType(val type: String) {
    Default("default"),
    Escalation("escalation"),
    QuickAssignment("quick_assignment"),
    ;
}
