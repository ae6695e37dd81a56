/*
 * Gives LofoStateDialog one styled row per target state. The dialog lists every entry except the
 * report's current state and maps a picked row back with valueOf on the entry name.
 */
package si.peldero.facility.lofo

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import si.peldero.common.models.LofoState
import si.peldero.facility.R

/**
 * How the state button of a report looks in each state it can be set to: the state gives title and
 * icon, the entry the icon tint and the button background with its tint. DELETED has no entry, a
 * report is deleted through the menu.
 */
enum class LofoStateBtn(
    val state: LofoState,
    @ColorRes val iconTintRes: Int,
    @DrawableRes val bgResId: Int,
    @ColorRes val bgTintRes: Int?
) {
    /**
     * Entry names serve as the dialog rows' tags and are read back with valueOf, so renaming an
     * entry changes what a row maps to.
     */
    SUBMITTED(LofoState.SUBMITTED, R.color.primary, R.drawable.flex_image_button_custom, null),
    SENT(LofoState.SENT, R.color.white, R.drawable.flex_image_button, R.color.blue_bright),
    RETURNED(LofoState.RETURNED, R.color.white, R.drawable.flex_image_button, R.color.teal_green),
    ARCHIVED(LofoState.ARCHIVED, R.color.white, R.drawable.flex_image_button, R.color.gray_dark),
    WRITTEN_OFF(LofoState.WRITTEN_OFF, R.color.white, R.drawable.flex_image_button, R.color.md_deep_orange_400)
}
