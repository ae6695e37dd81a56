/*
 * When invoked, asks the fragment to build a work allocation user-space child item for the
 * captured space, so the item is created only when the caller invokes this.
 */
package si.peldero.facility.workallocation

import si.peldero.common.models.FlexUser
import si.peldero.common.models.Space
import si.peldero.facility.workallocation.items.AbstractChildItem

internal class DropRoomsChildItemFactory(
    private val space: Space,
    private val fragment: SpacesWorkAllocationFragment,
    user: FlexUser,
    private val spacesToDelete: Map<FlexUser, List<Space>>
) : () -> AbstractChildItem {
    override fun invoke(): AbstractChildItem = fragment.createWorkAllocationUserSpaceItem(space)
}
