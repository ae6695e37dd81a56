/*
 * Answers per-assignment-type permission questions for the current user by reading group settings
 * held in AssignmentSettings and passing each one, with the given type, to
 * AssignmentSettings.containsGroup. Most checks return that lookup directly. canAddAssignment
 * negates a deny list. The two group-id getters first run a permission check and return an empty
 * list when it fails. Nothing is stored here, so every answer reflects what AssignmentSettings
 * holds at the moment of the call.
 */
package si.peldero.common.utils

import si.peldero.common.models.AssignmentSettings
import si.peldero.common.models.AssignmentType

object UserAssignmentSettings {
    private fun containsPermission(assignmentSettings: Map<String, String>?, type: AssignmentType?): Boolean {
        return AssignmentSettings.containsGroup(assignmentSettings, type)
    }

    /**
     * The setting is a deny list, so the result is the negation of the group check: adding is
     * allowed unless the type's groups match groups_can_not_add.
     */
    fun canAddAssignment(type: AssignmentType?): Boolean {
        return !containsPermission(AssignmentSettings.groups_can_not_add, type)
    }

    fun canAddMaterialConsumption(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_can_see_assignment_add_consumption, type)
    }

    fun canChangeAssignmentState(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_btn_check_is_clickable_assignment, type)
    }

    fun canReassign(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_can_reassign, type)
    }

    fun canSelfAssign(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_can_self_assign, type)
    }

    fun canUnAssign(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_can_unassign, type)
    }

    /**
     * Group ids come back only after canReassign passes, and otherwise an empty list is returned,
     * so callers need no separate permission check before using the result.
     */
    fun getGroupIdsAvailableForReassign(type: AssignmentType): List<Long> {
        return if (canReassign(type)) {
            AssignmentSettings.getGroupIds(AssignmentSettings.groups_reassign_to_groups, type)
        } else listOf()
    }

    /**
     * Gated by canAddAssignment, so an empty list comes back whenever the type's groups are in the
     * cannot-add deny list.
     */
    fun getGroupIdsAvailableForAssign(type: AssignmentType): List<Long> {
        return if (canAddAssignment(type)) {
            AssignmentSettings.getGroupIds(AssignmentSettings.groups_reassign_to_groups, type)
        } else listOf()
    }

    fun canEditAssignment(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_btn_edit_is_visible_assignment, type)
    }

    fun canDeleteAssignment(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_btn_delete_is_visible_assignment, type)
    }

    fun canSetOnHold(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_btn_onhold_is_visible_assignment, type)
    }

    fun canReleaseOnHold(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_btn_onhold_is_visible_assignment, type)
    }

    fun canSelectOutsource(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_can_see_assignment_outsource, type)
    }

    fun isAssignmentCodeMandatory(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_assignment_add_codes_mandatory, type)
    }

    fun isAssignmentMessageMandatory(type: AssignmentType?): Boolean {
        return containsPermission(AssignmentSettings.groups_assignment_add_message_mandatory, type)
    }

    /**
     * The type's value is used as the map key. A missing map, a missing key or non-numeric text
     * all fall back to 0: for example "15" gives 15, while "15m" gives 0.
     */
    fun getMinutesToShowFutureTasksBefore(type: AssignmentType?): Long  {
        return AssignmentSettings.minutes_pre_show_future_to_submitted?.get(type?.value)?.toLongOrNull() ?: 0
    }
}
