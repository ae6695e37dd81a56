/*
 * Lists the attribute flags a space can carry, each tied to a string value; the first eight also
 * carry add and remove label strings and an icon, while the rest keep only the value.
 */
package si.peldero.common.models

import si.peldero.common.R

/**
 * The tint defaults to colorPrimaryDark, so entries keep it unless they pass their own colour or
 * null, even when they have no icon.
 */
enum class SpaceAttribute(
    val value: String,
    val primaryTextResId: Int? = null,
    val secondaryTextResId: Int? = null,
    val iconResId: Int? = null,
    val iconTintResId: Int? = R.color.colorPrimaryDark
) {
    WASH_NEEDED("washneeded", R.string.add_washneeded,
        R.string.remove_washneeded, R.drawable.ic_change_bed_linen),
    ABSENCE("absence", R.string.add_absence,
        R.string.remove_absence, R.drawable.ic_check_out),
    ARRIVAL("arrival", R.string.add_arrival,
        R.string.remove_arrival, R.drawable.ic_arrival),
    /**
     * Passes a null tint in place of the default colorPrimaryDark.
     */
    DO_NOT_DISTURB("donotdisturbe", R.string.donotdisturbe,
        R.string.remove_dnd, R.drawable.bg_space_square_strips_red_mirror, null),
    GUEST_DECLINED_CLEANING("guest_declined_cleaning", R.string.guest_declined_cleaning,
        R.string.remove_guest_declined_cleaning, R.drawable.ic_no_cleaning),
    GUEST_DECLINED_MINIBAR_REFILL("guest_declined_minibar", R.string.guest_declined_refill,
        R.string.remove_guest_declined_refill, R.drawable.ic_no_refill),
    /**
     * Overrides the default tint with teal green.
     */
    ECO("eco", R.string.add_eco,
        R.string.remove_eco, R.drawable.ic_eco, R.color.teal_green),
    TURN_DOWN_DO_NOT_DISTURB("turndown-donotdisturbe", R.string.add_turndown_donotdisturbe,
        R.string.remove_turndown_donotdisturbe, R.drawable.ic_minus),
    /**
     * From here on only the value is set, so the label and icon ids stay null.
     */
    TURN_DOWN_TO_DO("turndown_todo"),
    TURN_DOWN_DONE("turndown_done"),
    GUEST_IN_SPACE("guestinspace"),
    CHANGE_BED_LINEN("change_bed_linen"),
    RELOCATE("relocate"),
    FOR_CHECK("forcheck"),
    OUT_OF_ORDER("outoforder"),
    OCCUPIED_BY_GUEST("occupied_by_guest"),
    WAS_DEPARTURE_TODAY("was_departure_today"),
    WAS_EMPTY_TODAY("was_empty_today"),
    CLEANUP_REPAIR("cleanup_after_repair"),
}
