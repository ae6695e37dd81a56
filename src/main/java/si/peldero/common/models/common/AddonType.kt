/*
 * Defines the fixed set of add-on kinds, each pairing a numeric id and a string key with a title
 * string and an icon drawable. The companion finds a kind by either key.
 */
package si.peldero.common.models.common

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import si.peldero.common.R

enum class AddonType(val id: Int,
                     val type: String,
                     @StringRes val titleResId: Int,
                     @DrawableRes val iconResId: Int) {
    MINIBAR(1, "minibar", R.string.minibar, R.drawable.ic_minibar_empty),
    LAUNDRY(2, "laundry", R.string.laundry, R.drawable.ic_laundry_empty),
    COSMETICS(3, "cosmetics", R.string.cosmetics, R.drawable.ic_cosmetics_empty),
    MAINTENANCE_PARTS(4, "maintenance_parts", R.string.assignment_consumption, R.drawable.ic_consumption_of_supplies),
    ROOM_ORDER(5, "room_order", R.string.food_order, R.drawable.ic_food),
    COST_OF_QUALITY(6, "cost_of_quality", R.string.cost_of_quality, R.drawable.ic_b_day);

    companion object {
        /**
         * Returns null for a null id or for one no entry matches, so callers must handle unknown
         * ids. For example, 4 gives MAINTENANCE_PARTS and 7 gives null.
         */
        operator fun get(id: Int?): AddonType? {
            id ?: return null
            return values().find { it.id == id }
        }

        operator fun get(type: String?): AddonType? {
            type ?: return null
            return values().find { it.type == type }
        }
    }
}
