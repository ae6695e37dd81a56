/*
 * When invoked, asks the fragment to build a space child item for the space captured at
 * construction.
 */
package si.peldero.facility.workallocation

import si.peldero.common.models.Space
import si.peldero.facility.workallocation.items.AbstractChildItem

internal class BatchSpaceChildItemFactory(private val addedSpace: Space, private val fragment: SpacesWorkAllocationFragment) : () -> AbstractChildItem {
    override fun invoke(): AbstractChildItem = fragment.createSpaceItem(addedSpace)
}
