/*
 * Lists the pre-space dialog options with their title, remove title, icon and tint.
 */
package si.peldero.facility.spaces

import si.peldero.common.models.SpaceAttribute
import si.peldero.facility.R

/**
 * The options of the pre-space dialogs. Options that toggle an attribute carry its value and show
 * removeTextResId while the space already has it; the others have no attribute ("").
 */
enum class CommonItem(
    val textResId: Int,
    val removeTextResId: Int,
    val iconResId: Int?,
    val iconTintResId: Int?,
    val attribute: String = ""
) {
    /**
     * Options without an attribute use one string for both titles, so their text never changes.
     */
    START_CLEANING(R.string.start_cleaning, R.string.start_cleaning, R.drawable.ic_no_cleaning, R.color.primary_dark),
    START_INSPECTION(R.string.start_inspection, R.string.start_inspection, R.drawable.ic_inspection, R.color.primary_dark),
    ROOM_VIEW(R.string.room_view, R.string.room_view, R.drawable.ic_menu_rooms_submitted, R.color.primary_dark),
    DND(SpaceAttribute.DO_NOT_DISTURB),
    CHANGE_TOWELS(R.string.change_towels, R.string.change_towels, R.drawable.ic_laundry_full, R.color.primary_dark),
    GUEST_DECLINED_CLEANING(SpaceAttribute.GUEST_DECLINED_CLEANING),
    ECO(SpaceAttribute.ECO),
    CONSUMPTION_ENTRY(R.string.consumption_entry, R.string.consumption_entry, R.drawable.ic_minibar_full, R.color.primary_dark),
    NO_CONSUMPTION_ENTRY(R.string.no_consumption_entry, R.string.no_consumption_entry, R.drawable.ic_minibar_empty, R.color.primary_dark),
    GUEST_DECLINED_REFILL(SpaceAttribute.GUEST_DECLINED_MINIBAR_REFILL);

    /**
     * Takes text, icon and tint from the SpaceAttribute; a missing text id becomes 0, icon and
     * tint stay nullable, and value becomes attribute, the string the dialogs look for in the
     * space's attributes.
     */
    constructor(attribute: SpaceAttribute) : this(
        attribute.primaryTextResId ?: 0,
        attribute.secondaryTextResId ?: 0,
        attribute.iconResId,
        attribute.iconTintResId,
        attribute.value
    )
}
