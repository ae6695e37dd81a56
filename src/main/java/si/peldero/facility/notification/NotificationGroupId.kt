/*
 * Defines one constant per notification group or group-and-subtype pair, each with a string group
 * key and a distinct negative integer id. Keys for the split groups are the parent group's value,
 * an underscore, then the subtype's value. This matches the shape that the getGroup helpers in
 * NotificationUtil build, and getNotificationIcon compares their output with these keys.
 */
package si.peldero.facility.notification

import si.peldero.common.models.AssignmentType
import si.peldero.common.models.FeedbackType
import si.peldero.common.models.LofoType
import si.peldero.common.models.common.AddonType

/**
 * Ids run from -10000 down to -220000 in steps of 10000, so no two constants share one.
 */
enum class NotificationGroupId(val group: String, val id: Int) {
    System(NotificationGroup.System.value, -10000),
    Space(NotificationGroup.Space.value, -20000),
    Escalation(NotificationGroup.Escalation.value, -30000),
    Other(NotificationGroup.Other.value, -40000),
    /**
     * Plain and urgent assignment keys differ only in their prefix, so each assignment type maps
     * to two constants.
     */
    AssignmentTask("${NotificationGroup.Assignment.value}_${AssignmentType.Task.value}", -50000),
    AssignmentRepair("${NotificationGroup.Assignment.value}_${AssignmentType.Repair.value}", -60000),
    AssignmentFlawCleaning("${NotificationGroup.Assignment.value}_${AssignmentType.FlawCleaning.value}", -70000),
    AssignmentIssue("${NotificationGroup.Assignment.value}_${AssignmentType.Issue.value}", -80000),
    AssignmentRoomOrder("${NotificationGroup.Assignment.value}_${AssignmentType.RoomOrder.value}", -90000),
    AssignmentUrgentTask("${NotificationGroup.AssignmentUrgent.value}_${AssignmentType.Task.value}", -100000),
    AssignmentUrgentRepair("${NotificationGroup.AssignmentUrgent.value}_${AssignmentType.Repair.value}", -110000),
    AssignmentUrgentFlawCleaning("${NotificationGroup.AssignmentUrgent.value}_${AssignmentType.FlawCleaning.value}", -120000),
    AssignmentUrgentIssue("${NotificationGroup.AssignmentUrgent.value}_${AssignmentType.Issue.value}", -130000),
    AssignmentUrgentRoomOrder("${NotificationGroup.AssignmentUrgent.value}_${AssignmentType.RoomOrder.value}", -140000),
    /**
     * Consumption keys use the add-on type's type field, the same field getGroupConsumption
     * appends.
     */
    ConsumptionMinibar("${NotificationGroup.Consumption.value}_${AddonType.MINIBAR.type}", -150000),
    ConsumptionLaundry("${NotificationGroup.Consumption.value}_${AddonType.LAUNDRY.type}", -160000),
    ConsumptionCosmetics("${NotificationGroup.Consumption.value}_${AddonType.COSMETICS.type}", -170000),
    FeedbackNegative("${NotificationGroup.Feedback.value}_${FeedbackType.Negative.value}", -180000),
    FeedbackPositive("${NotificationGroup.Feedback.value}_${FeedbackType.Positive.value}", -190000),
    FeedbackCostOfQuality("${NotificationGroup.Feedback.value}_${FeedbackType.CostOfQuality.value}", -200000),
    LostAndFoundLost("${NotificationGroup.LostAndFound.value}_${LofoType.LOST.value}", -210000),
    LostAndFoundFound("${NotificationGroup.LostAndFound.value}_${LofoType.FOUND.value}", -220000);
}
