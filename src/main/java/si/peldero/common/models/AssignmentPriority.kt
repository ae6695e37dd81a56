/*
 * Defines assignment priority levels, each pairing a stored integer with string, icon and tint
 * resources, and maps stored integers back to a level.
 */
package si.peldero.common.models

import si.peldero.common.R

enum class AssignmentPriority(
    val value: Int,
    val titleResId: Int,
    val shortTitleResId: Int,
    val iconResId: Int,
    val iconTintResId: Int
) {
    Low(1, R.string.assignment_priority_1, R.string.assignment_priority_short_1, R.drawable.ic_priority, R.color.gray_dark),
    Medium(2, R.string.assignment_priority_2, R.string.assignment_priority_short_2, R.drawable.ic_priority, R.color.colorPrimaryDark),
    High(3, R.string.assignment_priority_3, R.string.assignment_priority_short_3, R.drawable.ic_priority, R.color.red),
    Urgent(9, R.string.assignment_priority_9, R.string.assignment_priority_short_9, R.drawable.ic_priority, R.color.red);

    companion object {
        // Values outside Low..High, other than Urgent's, are clamped to Low or High.
        fun findFromValue(value: Int): AssignmentPriority {
            return if (value in Low.value..High.value) {
                // This relies on declaration order: value 2 skips Low (1) and stops at Medium (2),
                // so each value in range returns its exact match.
                val firstIndex = values().indexOfFirst { it.value >= value }
                if (firstIndex >= 0) {
                    values()[firstIndex]
                } else {
                    High
                }
            } else {
                // Urgent's value 9 gives Urgent; any other value above 3 gives High.
                when {
                    value == Urgent.value -> Urgent
                    // This is reached only for values outside 1..3, so here it means above 3. Zero
                    // and negatives, for example -5, fall through to Low.
                    value >= Low.value -> High
                    else -> Low
                }
            }
        }
    }
}
