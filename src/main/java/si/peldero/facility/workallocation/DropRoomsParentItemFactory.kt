/*
 * When invoked, asks the fragment to build a work allocation user parent item for the captured
 * user, so the item is created only when the caller invokes this.
 */
package si.peldero.facility.workallocation

import si.peldero.common.models.FlexUser
import si.peldero.common.models.Space
import si.peldero.facility.workallocation.items.AbstractParentItem

internal class DropRoomsParentItemFactory(
    space: Space,
    private val fragment: SpacesWorkAllocationFragment,
    private val flexUser: FlexUser,
    private val spacesToDelete: Map<FlexUser, List<Space>>
) : () -> AbstractParentItem {
    override fun invoke(): AbstractParentItem = fragment.createWorkAllocationUserItem(flexUser)
}
