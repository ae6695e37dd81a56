/*
 * Tells lost items from found ones, each with a numeric code, text key, title and colour.
 */
package si.peldero.common.models

import si.peldero.common.R

enum class LofoType(val type: Int, val value: String, val titleResId: Int, val colorResId: Int) {
    LOST(0, "lost", R.string.lost, R.color.yellow),
    FOUND(1, "found", R.string.found, R.color.teal_green)
}
