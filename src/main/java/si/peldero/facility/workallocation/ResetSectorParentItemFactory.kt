/*
 * When invoked, looks up the captured space's sector in the fragment's sector map at call time and
 * builds a sector parent item; the !! throws if that sector is missing.
 */
package si.peldero.facility.workallocation

import si.peldero.common.models.Space
import si.peldero.facility.workallocation.items.AbstractParentItem

internal class ResetSectorParentItemFactory(private val space: Space, private val fragment: SpacesWorkAllocationFragment) : () -> AbstractParentItem {
    override fun invoke(): AbstractParentItem = fragment.createSectorItem(fragment.sectorMap[space.id_sector]!!)
}
