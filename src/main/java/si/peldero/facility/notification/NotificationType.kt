/*
 * Lists the notification kinds that getNotificationType can resolve, each with its identifying
 * string and the NotificationGroup it belongs to. NotificationUtil.getNotificationType finds a
 * constant by that string and falls back to System for null or unknown strings. The group then
 * decides the title, icon, importance and group key a notification gets. Inside its group,
 * NoticeboardMessage is the only constant singled out by its own identity.
 */
package si.peldero.facility.notification

/**
 * The type strings must stay distinct: lookup takes the first constant whose string matches, so a
 * duplicate would hide the later one.
 */
enum class NotificationType(val type: String, val group: NotificationGroup) {
    /**
     * Also the result for any string that matches no constant. Its group has no case of its own
     * for title, icon or importance, so it gets the system title, the logo icon and default
     * importance.
     */
    System("system", NotificationGroup.System),

    SpaceAttributeChanged("space_attribute_changed", NotificationGroup.Space),
    SpaceCleanness("space_cleanness", NotificationGroup.Space),
    SpaceCleannessBackup("space_cleanness_backup", NotificationGroup.Space),
    SpaceForCheckCleanness("space_forcheck_cleanness", NotificationGroup.Space),
    UnassignedSpaces("unassigned_spaces", NotificationGroup.Space),
    AssignedAndUnassignedSpaces("assigned_and_unassigned_spaces", NotificationGroup.Space),
    AssignedSpaces("assigned_spaces", NotificationGroup.Space),
    AssignedMultiSpace("assigned_multi_space", NotificationGroup.Space),
    CleanupState("cleanup_state", NotificationGroup.Space),

    /**
     * Being in the Consumption group, this type takes the space title and an icon chosen by add-on
     * type id.
     */
    AddonUpdated("addon_updated", NotificationGroup.Consumption),

    AssignmentAssigned("assignment_assigned", NotificationGroup.Assignment),
    AssignmentAssignedNoSpace("assignment_assigned_no_space", NotificationGroup.Assignment),
    AssignmentAssignedPickup("assignment_assigned_pickup", NotificationGroup.Assignment),
    AssignmentAssignedSpace("assignment_assigned_space", NotificationGroup.Assignment),
    AssignmentComment("assignment_comment", NotificationGroup.Assignment),
    AssignmentDelete("assignment_delete", NotificationGroup.Assignment),
    AssignmentDeleteSpace("assignment_delete_space", NotificationGroup.Assignment),
    AssignmentEdit("assignment_edit", NotificationGroup.Assignment),
    AssignmentEditNoSpace("assignment_edit_no_space", NotificationGroup.Assignment),
    AssignmentOnHold("assignment_onhold", NotificationGroup.Assignment),
    AssignmentPickupAssigned("assignment_pickup_assigned", NotificationGroup.Assignment),
    AssignmentPickupStatus("assignment_pickup_status", NotificationGroup.Assignment),
    AssignmentStatus("assignment_status", NotificationGroup.Assignment),
    AssignmentStatusNoSpace("assignment_status_no_space", NotificationGroup.Assignment),
    /**
     * The only type in the urgent assignment group, so it gets an icon from the urgent set and
     * high importance when shown alone rather than as a summary.
     */
    AssignmentQuickInfo("assignment_quick_info", NotificationGroup.AssignmentUrgent),

    LostAndFoundCreated("lostfound_created", NotificationGroup.LostAndFound),
    LostAndFoundEdited("lostfound_edited", NotificationGroup.LostAndFound),
    LostAndFoundState("lostfound_state", NotificationGroup.LostAndFound),
    LostAndFoundCommented("lostfound_commented", NotificationGroup.LostAndFound),

    FeedbackAddedConsumption("feedback_added_consumption", NotificationGroup.Feedback),
    FeedbackAddedConsumptionNoSpace("feedback_added_consumption_no_space", NotificationGroup.Feedback),
    FeedbackAddedConsumptionSpace("feedback_added_consumption_space", NotificationGroup.Feedback),
    FeedbackAddedResolutionNoSpace("feedback_added_resolution_no_space", NotificationGroup.Feedback),
    FeedbackAddedResolutionSpace("feedback_added_resolution_space", NotificationGroup.Feedback),
    FeedbackAssigned("feedback_assigned", NotificationGroup.Feedback),
    FeedbackCommented("feedback_commented", NotificationGroup.Feedback),
    FeedbackCommentedNoSpace("feedback_commented_no_space", NotificationGroup.Feedback),
    FeedbackCommentedSpace("feedback_commented_space", NotificationGroup.Feedback),
    FeedbackCreated("feedback_created", NotificationGroup.Feedback),
    FeedbackCreatedNoSpace("feedback_created_no_space", NotificationGroup.Feedback),
    FeedbackCreatedSpace("feedback_created_space", NotificationGroup.Feedback),
    FeedbackDeleted("feedback_deleted", NotificationGroup.Feedback),
    FeedbackEdited("feedback_edited", NotificationGroup.Feedback),
    FeedbackEditedNoSpace("feedback_edited_no_space", NotificationGroup.Feedback),
    FeedbackEditedSpace("feedback_edited_space", NotificationGroup.Feedback),

    /**
     * Escalation shares high single-item importance with the urgent assignment group.
     */
    EscalationAssignment("escalation_assignment", NotificationGroup.Escalation),

    LaserLineChange("laserline_change", NotificationGroup.Other),
    ReservationAttributeChanged("reservation_attribute_changed", NotificationGroup.Other),
    /**
     * Its string differs from its name. In the Other group it alone gets the noticeboard title,
     * the announcement icon and high importance.
     */
    NoticeboardMessage("billboard_msg", NotificationGroup.Other),
}
