/*
 * Turns the global Settings values into yes/no answers and defaults for the current user. Three
 * kinds of check are used: flags that count as on only when their text is exactly "1", group lists
 * passed to Settings.containsGroup, and deny lists whose group check is negated so that anything
 * not matched is allowed. A few getters parse text settings into numbers, enums or priority lists,
 * with fallbacks for missing or malformed values. Every method reads the Settings fields at call
 * time and keeps nothing between calls.
 */
package si.peldero.common.utils

import si.peldero.common.models.AssignmentAllocationType
import si.peldero.common.models.AssignmentPriority
import si.peldero.common.models.Settings

object UserSettings {
    /**
     * Private wrapper so that every group-based check below goes through the single
     * Settings.containsGroup call.
     */
    private fun containsPermission(settingField: String?): Boolean {
        return Settings.containsGroup(settingField)
    }

    /**
     * This is an exact string match, so null, "true", "0" or " 1" all count as off.
     */
    private fun isSettingEnabled(settingField: String?): Boolean {
        return settingField == "1"
    }

    /**
     * Returns true if logging is on for this user.
     *
     * @return true if logging is on for this user.
     */
    fun isLoggingForUserTurnedOn(userId: Long): Boolean {
        // Checks against a list of user ids rather than groups, so the result depends on the id
        // passed in, not on the user's group membership.
        return Settings.containsUser(Settings.mobile_users_ids_logging_enabled, userId)
    }

    fun isIntercomEnabled(): Boolean {
        return isSettingEnabled(Settings.intercom_enabled)
    }

    fun isTurnDownEnabled(): Boolean {
        return isSettingEnabled(Settings.turndown_enabled)
    }

    fun isTurnDownEnabledForGroup(): Boolean {
        return containsPermission(Settings.turndown_enabled_for_groups)
    }

    /**
     * Deny list: editing is allowed unless the user's groups match the cannot-edit setting. The
     * other "can_not" checks below follow the same negated pattern.
     */
    fun canEditSpaceAttributes(): Boolean {
        return !containsPermission(Settings.groups_can_not_edit_space_attributes)
    }

    fun canEditSpaceAttributeWashNeeded(): Boolean {
        return containsPermission(Settings.groups_can_edit_space_attribute_washneeded)
    }

    fun canSeeSpaceAttributeDND(): Boolean {
        return containsPermission(Settings.groups_can_check_dnd_on_workday_space)
    }

    fun canSeeSpaceAttributeECO(): Boolean {
        return isSettingEnabled(Settings.space_attribute_eco_enabled)
    }

    fun canSeeFABonWorkday(): Boolean {
        return !containsPermission(Settings.groups_can_not_see_workday_floating_button)
    }

    /**
     * Individual is returned only when the user's groups are in the individual-allocation list.
     * Every other outcome falls back to Group.
     */
    fun getDefaultAllocationType(): AssignmentAllocationType {
        return if (containsPermission(Settings.groups_assignment_add_allocation_individual)) {
            AssignmentAllocationType.Individual
        } else {
            AssignmentAllocationType.Group
        }
    }

    /**
     * Returns null when the setting is unset or is not a whole number, so callers must supply
     * their own default priority.
     */
    fun getDefaultAssignmentPriority(): Int? {
        return Settings.default_assignment_priority?.toIntOrNull()
    }

    /**
     * Returns list of visible assignment priorities when adding new assignment.
     * @return list of visible priorities.
     */
    fun getVisibleAssignmentPriorities(): List<AssignmentPriority> {
        // Comma-separated values are parsed one by one. An entry that is not an integer, or that
        // matches no AssignmentPriority, is dropped: "1, 3,x" keeps only 1, because " 3" fails
        // toIntOrNull. Only a null setting falls back to every priority; a non-null value with no
        // valid entries yields an empty list.
        val taskPriorities = Settings.assignment_priorities_visible
        if (taskPriorities != null) {
            return taskPriorities.split(",").map {
                it.toIntOrNull()?.let { value -> AssignmentPriority.findFromValue(value) }
            }.filterNotNull()
        }
        return AssignmentPriority.values().toList()
    }

    fun canSeeIntercomInMenu(): Boolean {
        // The intercom flag is checked first, and && short-circuits, so group membership is only
        // consulted when intercom is enabled.
        return isIntercomEnabled() && containsPermission(Settings.groups_can_see_intercom)
    }

    fun canSeeFlashLightInMenu(): Boolean {
        return containsPermission(Settings.groups_can_see_flash_light)
    }

    fun canSeeMinibarModule(): Boolean {
        return !containsPermission(Settings.groups_can_not_see_bar)
    }

    fun canSeeLaundryModule(): Boolean {
        return !containsPermission(Settings.groups_can_not_see_laundry)
    }

    fun canSeeCosmeticsModule(): Boolean {
        return !containsPermission(Settings.groups_can_not_see_cosmetics)
    }

    fun canSeeQuickInspectionModule(): Boolean {
        return containsPermission(Settings.groups_can_see_quick_inspection)
    }

    fun canAddQuickInspection(): Boolean {
        return !containsPermission(Settings.groups_can_not_add_quick_inspection)
    }

    fun canSeeNotificationLogs(): Boolean {
        return containsPermission(Settings.groups_can_see_notifications_log)
    }

    fun canEditMinibarModule(): Boolean {
        return !containsPermission(Settings.groups_can_not_edit_bar)
    }

    fun canEditLaundryModule(): Boolean {
        return !containsPermission(Settings.groups_can_not_edit_laundry)
    }

    fun canEditCosmeticsModule(): Boolean {
        return !containsPermission(Settings.groups_can_not_edit_cosmetics)
    }

    fun canChangeCleanness(): Boolean {
        return !containsPermission(Settings.groups_can_not_change_cleanness)
    }

    fun isSpaceCleannessMultiCheckEnabled(): Boolean {
        return isSettingEnabled(Settings.space_double_cleanness_check_enabled)
    }

    fun isSpaceCleannessMultiCheckForcheckEnabled(): Boolean {
        return isSettingEnabled(Settings.space_double_check_forcheck_override_enabled)
    }

    fun isSpaceCleannessMultiCheckStayoverEnabled(): Boolean {
        return isSettingEnabled(Settings.space_double_check_was_arrival_or_departure_override_enabled)
    }

    /**
     * Returns an empty string rather than null when the setting is unset, leaving the parsing of
     * the statuses to callers.
     */
    fun getSpaceCleannessMultiCheckStatuses(): String {
        return Settings.space_multi_check_statuses ?: ""
    }

    /**
     * Each cleanness-stage visibility check reads its own group list: Cleaned uses the
     * single-check list, Approval the double-check list and ApprovalSecond the triple-check list.
     */
    fun canSeeSpaceCleannessCleaned(): Boolean {
        return containsPermission(Settings.groups_space_single_cleanness_check)
    }

    fun canSeeSpaceCleannessApprovalSecond(): Boolean {
        return containsPermission(Settings.groups_space_triple_cleanness_check)
    }

    fun canClean(): Boolean {
        return containsPermission(Settings.groups_for_start_cleaning)
    }

    fun canInspect(): Boolean {
        return containsPermission(Settings.groups_for_inspection_check)
    }

    fun canSeeSpaceCleannessApproval(): Boolean {
        return containsPermission(Settings.groups_space_double_cleanness_check)
    }

    fun canSeeGuestName(): Boolean {
        return !containsPermission(Settings.groups_can_not_see_guest_names)
    }

    fun canDeleteLofoItem(): Boolean {
        return containsPermission(Settings.groups_can_delete_lostfound)
    }

    /**
     * Like the other flag getters, the repair and parent-assignment options below turn on only for
     * the exact value "1".
     */
    fun isBtnUsersVisibleForRepairs(): Boolean {
        return isSettingEnabled(Settings.is_user_selector_visible_for_repairs)
    }

    fun isCleanupAfterAssignmentRepairEnabled(): Boolean {
        return isSettingEnabled(Settings.enable_cleanup_after_assignment_repair_dialog)
    }

    fun isAutoCompleteParentAssignmentEnabled(): Boolean {
        return isSettingEnabled(Settings.auto_complete_parent_assignment_enabled)
    }
}
