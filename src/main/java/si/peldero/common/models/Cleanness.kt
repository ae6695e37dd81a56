/*
 * Cleanliness levels, each with a string value, a text resource and a visual resource. iconResId
 * is a color for three entries and a drawable for FOR_APPROVAL.
 */
package si.peldero.common.models

import si.peldero.common.R

enum class Cleanness(
    val value: String,
    val textResId: Int,
    val iconResId: Int
) {
    CLEANED("cleaned", R.string.cleaned, R.color.teal_green),
    FOR_APPROVAL("cleanness_approval", R.string.cleanness_approval, R.drawable.bg_space_cleanness_approval_elevation),
    FOR_APPROVAL_SECOND("cleanness_approval_second", R.string.cleanness_approval_second, R.color.yellow),
    DIRTY("dirty", R.string.dirty, R.color.red)
}
