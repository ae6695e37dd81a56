package si.peldero.facility.lofo.add

import si.peldero.common.models.LofoInputType

/**
 * Each call builds a new category item; no instance is cached or reused.
 */
internal object LofoCategoryItemFactory : () -> LofoCategoryItem {
    override fun invoke() = LofoCategoryItem(LofoInputType.LofoCategory)
}
