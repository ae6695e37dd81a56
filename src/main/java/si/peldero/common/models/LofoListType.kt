package si.peldero.common.models

import si.peldero.common.R

/**
 * LOST and FOUND reuse the matching LofoType and its title, while ALL has no type (null) and uses
 * R.string.all.
 */
enum class LofoListType(val type: LofoType?, val titleResId: Int) {
    LOST(LofoType.LOST, LofoType.LOST.titleResId),
    FOUND(LofoType.FOUND, LofoType.FOUND.titleResId),
    ALL(null, R.string.all),
}
