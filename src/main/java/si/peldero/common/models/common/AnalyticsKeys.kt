/*
 * Gathers the string keys used for analytics in one place. Event names and parameter keys are
 * plain constants, and Type and SubType are closed value types that each wrap a string. Their
 * instances come only from the predefined values or from factories that read domain models. Action
 * lists the verbs of an event. Nothing here sends events: callers pair an event name with PARAM
 * keys and these values.
 */
package si.peldero.common.models.common

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.Cleanness

interface AnalyticsKeys {

    companion object {
        const val LOG_TAG = "flexkeeping log"

        /**
         * Parameter keys are lowercase snake case, while the event names below are uppercase.
         */
        const val PARAM_SPACE_ID = "space_id"
        const val PARAM_ASSIGNMENT_TYPE = "assignment_type"
        const val PARAM_SORT_ORDER_TYPE = "sort_order_type"
        const val PARAM_SORT_ORDER_ASCENDING = "sort_order_ascending"
        const val PARAM_GROUP_TYPE = "group_type"
        const val PARAM_GROUP_ONLY_PARENT_ASSIGNMENTS = "group_only_parent_assignments"

        const val PARAM_LOST_AND_FOUND_TYPE = "lofo_type"

        const val WORKDAY_SEARCH_ICON_CLICKED = "WORKDAY_SEARCH_ICON_CLICKED"

        /**
         * Constant names do not always match their string values. This one yields
         * WORK_ALLOCATION_FILTER_ICON_CLICKED, so logged data has to be searched by the value.
         */
        const val WORK_ALLOCATION_FILTER_CLICKED = "WORK_ALLOCATION_FILTER_ICON_CLICKED"
        const val WORK_ALLOCATION_FILTER_CONFIRMED = "WORK_ALLOCATION_FILTER_CONFIRMED"

        const val WORKDAY_SORT_ICON_CLICKED = "WORKDAY_SORT_ICON_CLICKED"
        const val WORKDAY_FILTER_CLICKED = "WORKDAY_FILTER_ICON_CLICKED"
        const val WORKDAY_NOTIFICATION_ICON_CLICKED = "WORKDAY_NOTIFICATION_ICON_CLICKED"
        const val WORKDAY_FILTER_CONFIRMED = "WORKDAY_FILTER_CONFIRMED"

        const val ASSIGNMENT_LIST_SEARCH_ICON_CLICKED = "ASSIGNMENT_LIST_SEARCH_ICON_CLICKED"
        const val ASSIGNMENT_LIST_SORT_ICON_CLICKED = "ASSIGNMENT_SORT_ICON_CLICKED"

        const val OFFLINE_SMALL_DIALOG_SHOWN = "OFFLINE_SMALL_DIALOG_SHOWN"
        const val SMALL_WIFI_DIALOG_DISMISS = "SMALL_NO_WIFI_DIALOG_DISMISS"
        const val OFFLINE_BIG_DIALOG_SHOWN = "OFFLINE_BIG_DIALOG_SHOWN"
        const val OFFLINE_BIG_BANNER_SHOWN = "OFFLINE_BIG_BANNER_SHOWN"
        const val FULL_SCREEN_NO_WIFI_DIALOG_DISMISS = "FULL_SCREEN_NO_WIFI_DIALOG_DISMISS"
        const val BANNER_NO_FIRESTORE_SYNC_SHOWN = "BANNER_NO_FIRESTORE_SYNC_SHOWN"

        const val SWITCH_FACILITY_ACTION = "SWITCH_FACILITY_ACTION"

        const val ASSIGNMENT_GROUP_BY_ICON_CLICKED = "ASSIGNMENT_GROUP_BY_ICON_CLICKED"

        const val FIRESTORE_IN_SYNC = "FIRESTORE_IN_SYNC"
        const val FIRESTORE_OUT_OF_SYNC = "FIRESTORE_OUT_OF_SYNC"

        const val NOTIFICATION_CLICKED = "NOTIFICATION_CLICKED"
        const val NOTIFICATION_DISMISSED = "NOTIFICATION_DISMISSED"
        const val NOTIFICATION_GROUP_CLICKED = "NOTIFICATION_GROUP_CLICKED"
        const val NOTIFICATION_GROUP_DISMISSED = "NOTIFICATION_GROUP_DISMISSED"
        const val PARAM_NOTIFICATION_ID = "notification_id"
    }

    /**
     * The private constructor means instances come only from the factories and predefined values
     * below. It is a plain class with no equals override, so two SubTypes holding the same string
     * are not equal; compare subType strings instead.
     */
    class SubType private constructor(val subType: String) {

        companion object {
            /**
             * Builds a sub type from a domain value, such as an assignment state's tag or a
             * cleanness value. The logged string therefore follows those models, and changing
             * their values changes analytics output.
             */
            fun fromAssignmentState(state: Assignment.State) = SubType(state.tag)

            fun fromSpaceCleanness(cleanness: Cleanness) = SubType(cleanness.value)

            fun fromSpaceAttribute(attribute: String): SubType = SubType(attribute)

            /**
             * Parameter key that goes with a SubType's string, as Type.PARAM does for Type.
             */
            const val PARAM = "sub_type"

            val FROM_WORKDAY_LIST = SubType("from_workday_list")
            val FROM_WORKDAY_FAB = SubType("from_workday_fab")

            val FROM_LIST = SubType("from_list")
            val FROM_ROOM = SubType("from_room")
            val QUICK_FROM_ROOM = SubType("quick_from_room")
            val FROM_ROOM_LIST = SubType("from_room_list")
            val FROM_NOTIFICATION = SubType("from_notification")
            val FROM_NOTIFICATION_HUB = SubType("from_notification_hub")
            val FROM_URGENT_LIST = SubType("from_urgent_list")
            val FROM_GUEST_DETAILED = SubType("from_guest_detailed")

            val CONFIRM_BUTTON = SubType("confirm_button")

            val GROUP_BY = SubType("group_by")

        }
    }

    /**
     * Uses the same closed pattern as SubType, and likewise has no equals override, so compare by
     * the type string.
     */
    class Type private constructor(val type: String) {
        companion object {
            const val PARAM = "type"

            val ASSIGNMENT = Type("assignment")
            val SPACE = Type("space")
            val QUESTIONNAIRE = Type("questionnaire")
            val LOST_AND_FOUND = Type("lost_and_found")
            val ROOM_ASSIGN = Type("room_assign")
            val AUTO_ASSIGN = Type("auto_assign")
            val CHANGE_CLEANNESS = Type("change_cleanness")
            val ADD_ATTRIBUTE = Type("add_attribute")
            val REMOVE_ATTRIBUTE = Type("remove_attribute")
            val ASSIGNMENT_GROUP = Type("assignment_group")
            val SHAKE_TRIGGERED = Type("shake_triggered")
            val SHAKE_DIALOG_NO_CLICKED = Type("shake_dialog_no_clicked")
            val SHAKE_DIALOG_YES_CLICKED = Type("shake_dialog_yes_clicked")
            val SHAKE_ACTIVITY_CANCEL_BUTTON_CLICKED = Type("shake_activity_cancel_button_clicked")
            val SHAKE_ACTIVITY_SEND_BUTTON_CLICKED = Type("shake_activity_send_button_clicked")

            /**
             * The reload type's string ends in _time, while the other two loading-time types do
             * not.
             */
            val LOGIN_LOADING_TIME = Type("login_loading")
            val SWITCH_FACILITY_LOADING_TIME = Type("switch_facility_loading")
            val RELOAD_LOADING_TIME = Type("reload_loading_time")

            val ROOM_SOP = Type("room_sop")

            val BROADCAST_MESSAGE = Type("broadcast_message")

            /**
             * Uses the assignment type's value as the type string.
             */
            fun fromAssignmentType(type: AssignmentType) = Type(type.value)

            /**
             * Uses the add-on's string key, so MINIBAR gives "minibar".
             */
            fun fromAddonType(type: AddonType) = Type(type.type)

            /**
             * Accepts any string, so it is not limited to the predefined set above.
             */
            fun fromValue(value: String) = Type(value)
        }
    }

    /**
     * Each action string equals its constant name, for example CHANGE_STATE gives "CHANGE_STATE".
     * The string, not the enum name, is what readers of action get.
     */
    enum class Action(val action: String) {
        ADD("ADD"), CREATE("CREATE"),
        EDIT("EDIT"), SAVE("SAVE"),
        CLICK("CLICK"), SHAKE("SHAKE"),
        CHANGE_CLEANNESS("CHANGE_CLEANNESS"), CHANGE_SPACE_ATTRIBUTE("CHANGE_SPACE_ATTRIBUTE"), CHANGE_STATE("CHANGE_STATE"),
        MENU_ITEM_CLICKED("MENU_ITEM_CLICKED"), TOOLBAR_ITEM_CLICKED("TOOLBAR_ITEM_CLICKED"),
        BOTTOM_NAVIGATION_ITEM_CLICKED("BOTTOM_NAVIGATION_ITEM_CLICKED"),
        OPEN_DETAILS("OPEN_DETAILS"), LOADING_TIME("LOADING_TIME"), ADDITIONAL_METRICS("ADDITIONAL_METRICS");
    }
}
