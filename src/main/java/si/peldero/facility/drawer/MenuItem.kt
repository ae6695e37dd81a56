/*
 * Defines the fixed set of menu entries, each pairing a string tag with a numeric identifier, a
 * bottom navigation sort order and a selectable flag.
 */
package si.peldero.facility.drawer

/**
 * Entries that omit the last two arguments get sort order 5 and are not selectable; only the five
 * entries given sort orders 0 to 4 are selectable.
 */
enum class MenuItem(val tag: String, val identifier: Long, val bottomNavigationSortOrder: Int = 5, val selectable: Boolean = false) {
    STATUS("status", 5800, 0, true),
    STATUS_MY("status-my", 5801, 1, true),

    ASSIGNMENT_TASK("assignment-task", 5802, 4, true),
    ASSIGNMENT_REPAIR("assignment-repair", 5803, 3, true),
    QUESTIONNAIRES("questionnaires", 5804),
    ASSIGNMENT_COMMENTS("assignment-comment", 5805, 2, true),
    CAMERA("camera", 5806),
    MINIBAR("minibar-management", 5807),
    ASSIGN("assign", 5808),
    URGENT_ASSIGNMENT("quick-assignments", 5809),
    VFC("vfc-management", 5810),
    LOST_AND_FOUND("lost-and-found", 5811),
    LAUNDRY("laundry-management", 5812),
    COSMETICS("cosmetics-management", 5813),
    GUEST("reservation-guest", 5814),
    TALK("speech-translator", 5815),
    OVERVIEW("overview", 5816),
    SOP("sops_mobile", 5817),
    MANAGEMENT_DASHBOARD("management_dashboard", 5818),
    CLEANING_TIMES_DASHBOARD("cleaning_times_dashboard", 5819),
    INTERCOM("intercom", 5820),
    FLASHLIGHT("flashlight", 5821),
    NOTICEBOARD("noticeboard", 5822)
}
