/*
 * Holds app-wide configuration values as nullable strings in one shared singleton, plus a few
 * helpers that test group and user membership against those strings. parseData fills most fields
 * from a base settings map. Optional per-space overrides replace base values key by key.
 * Membership settings are plain text with tokens like <g>12</g> or <u>5</u>. containsGroup matches
 * the stored userGroupId against such text, containsUser matches a given user id, and getGroupIds
 * turns group tokens into a list of ids. userGroupId and the two language maps are never set by
 * parseData, so they must be assigned separately and keep their values across parses.
 */
package si.peldero.common.models

/**
 * Declared as an object, so every caller reads and writes the same instance; assignments made
 * anywhere are visible everywhere, and nothing here synchronizes concurrent access.
 */
object Settings {
    /**
     * Every setting field keeps the raw string from the source map. It stays null until parseData
     * runs and is set back to null by any later parse whose maps both lack its key.
     */
    var auto_archive_assignment_types: String? = null
    var auto_complete_parent_assignment_enabled: String? = null
    var quick_assignments_enabled: String? = null
    var quick_assignment_types: String? = null
    var assignment_priorities_visible: String? = null
    var default_assignment_priority: String? = null
    var enable_assignment_consumptions: String? = null
    var enable_cleanup_after_assignment_repair_dialog: String? = null
    var is_user_selector_visible_for_repairs: String? = null
    var enable_questionnaires: String? = null
    var enable_space_consumption_on_reservation: String? = null
    var enable_workday_footer_other_work: String? = null
    var enable_workday_footer_work_break: String? = null
    /**
     * A field that holds a group list in the <g>id</g> token form can be tested with containsGroup
     * or expanded with getGroupIds; both work by text matching and do not check the rest of the
     * string.
     */
    var groups_assignment_add_allocation_individual: String? = null
    var groups_can_check_dnd_on_workday_space: String? = null
    var groups_can_delete_feedbacks: String? = null
    var groups_can_delete_questionnaires: String? = null
    var groups_can_edit_feedbacks: String? = null
    var groups_can_delete_lostfound: String? = null

    var groups_can_edit_questionnaires: String? = null
    var groups_can_edit_space_attribute_washneeded: String? = null
    var groups_can_not_add_lostfound: String? = null
    var groups_can_not_add_quick_inspection: String? = null
    var groups_can_not_change_cleanness: String? = null
    var groups_can_not_edit_bar: String? = null
    var groups_can_not_edit_cosmetics: String? = null
    var groups_can_not_edit_laundry: String? = null
    var groups_can_not_edit_space_attributes: String? = null
    var groups_can_not_see_bar: String? = null
    var groups_can_not_see_cosmetics: String? = null
    var groups_can_not_see_guest_names: String? = null
    var groups_can_not_see_laundry: String? = null
    var groups_can_not_see_repair_on_space: String? = null
    var groups_can_not_see_workday_floating_button: String? = null
    var groups_can_reassign_feedback: String? = null
    var groups_can_reassign_feedback_to_groups: String? = null
    var groups_can_see_add_questionnaire_on_space: String? = null
    var groups_can_see_flash_light: String? = null
    var groups_can_see_intercom: String? = null
    var groups_can_see_notifications_log: String? = null
    var groups_can_see_quick_inspection: String? = null
    var groups_for_space_cleanups: String? = null
    var groups_for_space_turndown: String? = null
    var groups_nconfirm_space_cleanness: String? = null
    var groups_nquestionnaire_approve: String? = null
    var groups_occupied_color_switch: String? = null
    var groups_show_pre_space_dialog: String? = null
    var groups_show_pre_space_minibar_dialog: String? = null
    var groups_show_pre_space_turndown_dialog: String? = null
    var groups_space_triple_cleanness_check: String? = null
    var groups_space_single_cleanness_check: String? = null
    var groups_space_double_cleanness_check: String? = null
    var groups_for_start_cleaning: String? = null
    var groups_for_inspection_check: String? = null
    var groups_speech_actions_enabled: String? = null
    var integration_type: String? = null
    var locale_currency: String? = null
    var logout_timestamp: String? = null
    var space_attribute_eco_enabled: String? = null
    var intercom_enabled: String? = null
    var space_double_check_forcheck_override_enabled: String? = null
    var space_double_check_was_arrival_or_departure_override_enabled: String? = null
    var space_double_cleanness_check_enabled: String? = null
    var space_multi_check_statuses: String? = null
    var space_redirect_groups_minibar_consumption: String? = null
    var client_state: String? = null
    var mobile_users_ids_logging_enabled: String? = null
    var timezone: String? = null
    var turndown_enabled: String? = null

    var turndown_enabled_for_groups: String? = null

    //storage//
    var userGroupId:Long? = null
    /**
     * Nested string maps, an outer key to an inner key/value map; parseData leaves this and
     * spaces_lang untouched, so they are filled and cleared only by outside assignment.
     */
    var storage_spaces_lang: Map<String, Map<String, String>>? = null
    var spaces_lang: Map<String, Map<String, String>>? = null

    /**
     * Splits on the opening tag, strips closing tags from each piece and keeps only pieces that
     * parse as Long. Example: "<g>3</g><g>17</g>" splits into "", "3</g>", "17</g>", which become
     * "", "3", "17", and the result is [3, 17]. Order and duplicates are kept. An empty or
     * tokenless string gives an empty list. A piece that still has other text after its closing
     * tag, such as "3</g>x", does not parse and is dropped.
     */
    fun getGroupIds(setting:String) : List<Long>{
        val authorized_groups = mutableListOf<Long>()
        setting.split("<g>").forEach {
            // replace removes every closing tag in the piece, not just a trailing one, and
            // toLongOrNull returns null instead of throwing, so bad pieces are skipped without an
            // exception.
            val gid = it.replace("</g>", "").toLongOrNull()
            if (gid != null) {
                authorized_groups.add(gid)
            }
        }
        return authorized_groups
    }

    /**
     * Returns false when either userGroupId or the setting is null; otherwise it does a substring
     * search for the full token. Because both tags are part of the pattern, group 7 matches
     * "<g>7</g>" but not "<g>17</g>" or "<g>70</g>". The setting is not parsed, so whitespace
     * inside a token prevents a match.
     */
    fun containsGroup(groupsSetting: String?):Boolean{
        // Copying the mutable property into a local lets Kotlin smart-cast it to non-null in the
        // check below and keeps one consistent value for the whole test.
        val gid = userGroupId
        var isUserAuth = false
        if (gid != null && groupsSetting != null){
            isUserAuth = groupsSetting.contains("<g>${gid}</g>")
        }
        return isUserAuth
    }

    /**
     * Works like containsGroup but for <u>id</u> tokens, and takes the user id as a parameter
     * instead of reading stored state. Example: userId 5 matches "<u>5</u><u>9</u>" but not
     * "<u>55</u>". A null setting gives false.
     */
    fun containsUser(usersSetting: String?, userId: Long):Boolean{
        var isUserAuth = false
        if (usersSetting != null){
            isUserAuth = usersSetting.contains("<u>${userId}</u>")
        }
        return isUserAuth
    }

    // Values from spaceSettings take precedence over the base settings
    @Throws(Exception::class)
    fun parseData(settings: Map<String, String>, spaceSettings: Map<String, String>? = null): Settings {
        // Every assignment goes through getSettingValue with the same two maps. The assignments
        // are independent, so their order does not matter. Each call overwrites the previous value
        // of its field, including with null, so a parse fully replaces earlier settings rather
        // than merging with them.
        client_state = getSettingValue("client_state", settings, spaceSettings)
        integration_type = getSettingValue("integration_type", settings, spaceSettings)
        auto_archive_assignment_types = getSettingValue("auto_archive_assignment_types", settings, spaceSettings)
        auto_complete_parent_assignment_enabled =
            getSettingValue("auto_complete_parent_assignment_enabled", settings, spaceSettings)
        enable_assignment_consumptions = getSettingValue("enable_assignment_consumptions", settings, spaceSettings)
        quick_assignments_enabled = getSettingValue("quick_assignments_enabled", settings, spaceSettings)
        quick_assignment_types = getSettingValue("quick_assignment_types", settings, spaceSettings)
        mobile_users_ids_logging_enabled =
            getSettingValue("mobile_users_ids_logging_enabled", settings, spaceSettings)
        assignment_priorities_visible =
            getSettingValue("assignment_priorities_visible", settings, spaceSettings)
        default_assignment_priority =
            getSettingValue("default_assignment_priority", settings, spaceSettings)

        enable_questionnaires = getSettingValue("enable_questionnaires", settings, spaceSettings)
        enable_space_consumption_on_reservation = getSettingValue("enable_space_consumption_on_reservation", settings, spaceSettings)
        enable_workday_footer_other_work = getSettingValue("enable_workday_footer_other_work", settings, spaceSettings)
        enable_workday_footer_work_break = getSettingValue("enable_workday_footer_work_break", settings, spaceSettings)

        // Group lists resolve like any other key: a space override replaces the whole base string
        // and does not add to its groups.
        groups_assignment_add_allocation_individual = getSettingValue("groups_assignment_add_allocation_individual", settings, spaceSettings)
        groups_can_check_dnd_on_workday_space = getSettingValue("groups_can_check_dnd_on_workday_space", settings, spaceSettings)
        groups_can_delete_feedbacks = getSettingValue("groups_can_delete_feedbacks", settings, spaceSettings)
        groups_can_delete_questionnaires = getSettingValue("groups_can_delete_questionnaires", settings, spaceSettings)
        groups_can_edit_feedbacks = getSettingValue("groups_can_edit_feedbacks", settings, spaceSettings)
        groups_can_delete_lostfound = getSettingValue("groups_can_delete_lostfound", settings, spaceSettings)
        groups_can_edit_questionnaires = getSettingValue("groups_can_edit_questionnaires", settings, spaceSettings)
        groups_can_edit_space_attribute_washneeded = getSettingValue("groups_can_edit_space_attribute_washneeded", settings, spaceSettings)
        groups_can_not_add_lostfound = getSettingValue("groups_can_not_add_lostfound", settings, spaceSettings)
        groups_can_not_add_quick_inspection = getSettingValue("groups_can_not_add_quick_inspection", settings, spaceSettings)
        groups_can_not_change_cleanness = getSettingValue("groups_can_not_change_cleanness", settings, spaceSettings)
        groups_can_not_edit_bar = getSettingValue("groups_can_not_edit_bar", settings, spaceSettings)
        groups_can_not_edit_cosmetics = getSettingValue("groups_can_not_edit_cosmetics", settings, spaceSettings)
        groups_can_not_edit_laundry = getSettingValue("groups_can_not_edit_laundry", settings, spaceSettings)
        groups_can_not_edit_space_attributes = getSettingValue("groups_can_not_edit_space_attributes", settings, spaceSettings)
        groups_can_not_see_bar = getSettingValue("groups_can_not_see_bar", settings, spaceSettings)
        groups_can_not_see_cosmetics = getSettingValue("groups_can_not_see_cosmetics", settings, spaceSettings)
        groups_can_not_see_guest_names = getSettingValue("groups_can_not_see_guest_names", settings, spaceSettings)
        groups_can_not_see_laundry = getSettingValue("groups_can_not_see_laundry", settings, spaceSettings)
        groups_can_not_see_repair_on_space = getSettingValue("groups_can_not_see_repair_on_space", settings, spaceSettings)
        groups_can_not_see_workday_floating_button = getSettingValue("groups_can_not_see_workday_floating_button", settings, spaceSettings)
        groups_can_reassign_feedback = getSettingValue("groups_can_reassign_feedback", settings, spaceSettings)
        groups_can_reassign_feedback_to_groups = getSettingValue("groups_can_reassign_feedback_to_groups", settings, spaceSettings)
        groups_can_see_add_questionnaire_on_space = getSettingValue("groups_can_see_add_questionnaire_on_space", settings, spaceSettings)
        groups_can_see_flash_light = getSettingValue("groups_can_see_flash_light", settings, spaceSettings)
        groups_can_see_intercom = getSettingValue("groups_can_see_intercom", settings, spaceSettings)
        groups_can_see_notifications_log = getSettingValue("groups_can_see_notifications_log", settings, spaceSettings)
        groups_can_see_quick_inspection = getSettingValue("groups_can_see_quick_inspection", settings, spaceSettings)
        groups_for_space_cleanups = getSettingValue("groups_for_space_cleanups", settings, spaceSettings)
        groups_for_space_turndown = getSettingValue("groups_for_space_turndown", settings, spaceSettings)
        groups_nconfirm_space_cleanness = getSettingValue("groups_nconfirm_space_cleanness", settings, spaceSettings)
        groups_nquestionnaire_approve = getSettingValue("groups_nquestionnaire_approve", settings, spaceSettings)
        groups_occupied_color_switch = getSettingValue("groups_occupied_color_switch", settings, spaceSettings)
        groups_show_pre_space_dialog = getSettingValue("groups_show_pre_space_dialog", settings, spaceSettings)
        groups_show_pre_space_minibar_dialog = getSettingValue("groups_show_pre_space_minibar_dialog", settings, spaceSettings)
        groups_show_pre_space_turndown_dialog = getSettingValue("groups_show_pre_space_turndown_dialog", settings, spaceSettings)
        groups_space_single_cleanness_check = getSettingValue("groups_space_single_cleanness_check", settings, spaceSettings)
        groups_space_double_cleanness_check = getSettingValue("groups_space_double_cleanness_check", settings, spaceSettings)
        groups_space_triple_cleanness_check = getSettingValue("groups_space_triple_cleanness_check", settings, spaceSettings)
        groups_for_start_cleaning = getSettingValue("groups_for_start_cleaning", settings, spaceSettings)
        groups_for_inspection_check = getSettingValue("groups_for_inspection_check", settings, spaceSettings)
        groups_speech_actions_enabled = getSettingValue("groups_speech_actions_enabled", settings, spaceSettings)
        locale_currency = getSettingValue("locale_currency", settings, spaceSettings)
        // logout_timestamp is stored as text like the rest. No conversion to a number or time
        // happens here.
        logout_timestamp = getSettingValue("logout_timestamp", settings, spaceSettings)
        space_double_check_forcheck_override_enabled = getSettingValue("space_double_check_forcheck_override_enabled", settings, spaceSettings)
        space_double_check_was_arrival_or_departure_override_enabled = getSettingValue("space_double_check_was_arrival_or_departure_override_enabled", settings, spaceSettings)
        space_double_cleanness_check_enabled = getSettingValue("space_double_cleanness_check_enabled", settings, spaceSettings)
        space_multi_check_statuses = getSettingValue("space_multi_check_statuses", settings, spaceSettings)
        space_redirect_groups_minibar_consumption = getSettingValue("space_redirect_groups_minibar_consumption", settings, spaceSettings)
        timezone = getSettingValue("timezone", settings, spaceSettings)
        turndown_enabled = getSettingValue("turndown_enabled", settings, spaceSettings)
        turndown_enabled_for_groups = getSettingValue("turndown_enabled_for_groups", settings, spaceSettings)

        space_attribute_eco_enabled = getSettingValue("space_attribute_eco_enabled", settings, spaceSettings)
        intercom_enabled = getSettingValue("intercom_enabled", settings, spaceSettings)
        enable_cleanup_after_assignment_repair_dialog = getSettingValue("enable_cleanup_after_assignment_repair_dialog", settings, spaceSettings)
        is_user_selector_visible_for_repairs = getSettingValue("is_user_selector_visible_for_repairs", settings, spaceSettings)

        // Returns the singleton itself, so the result and Settings are the same object and later
        // parses change what earlier callers hold.
        return this
    }

     /**
      * Picks the space override when the space map exists and has a non-null value for the key;
      * otherwise it falls back to the base map, which returns null for a missing key. Example:
      * base timezone "A" with space timezone "B" gives "B"; with no space map, or a space map
      * lacking timezone, it gives "A". An empty string in the space map still counts as a value
      * and wins over the base.
      */
     private fun getSettingValue(key: String, settings: Map<String, String>, spaceSettings: Map<String, String>? ): String? {
        // The safe call makes a null spaceSettings and a missing key take the same fallback path.
        // The map is then read a second time on the next line to get the value.
        return if (spaceSettings?.get(key) != null) {
            spaceSettings?.get(key)
        } else {
            settings.get(key)
        }
    }
}
