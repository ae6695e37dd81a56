/*
 * Builds the expandable adapter wrapper for the work allocation list and routes each of its hooks
 * back to the fragment. Parents are handled as sector or user items and children as space or
 * user-space items, with each hook choosing its behaviour by concrete type. Refreshing a parent
 * makes the fragment recompute that sector's or user's status, while refreshing a child replaces
 * its space with the payload. The fragment also supplies parent identifiers and the language used
 * in filtering, and a new sector parent is inserted by sector id.
 */
package si.peldero.facility.workallocation

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem
import si.peldero.common.models.Space
import si.peldero.common.preferences.getLanguageId
import si.peldero.facility.spaces.filter.SpaceFilterUtil
import si.peldero.facility.util.ExpandableAdapterWrapper
import si.peldero.facility.workallocation.items.AbstractChildItem
import si.peldero.facility.workallocation.items.AbstractParentItem
import si.peldero.facility.workallocation.items.WorkAllocationSectorItem
import si.peldero.facility.workallocation.items.WorkAllocationSpaceItem
import si.peldero.facility.workallocation.items.WorkAllocationUserItem
import si.peldero.facility.workallocation.items.WorkAllocationUserSpaceItem

internal class SpacesWorkAllocationAdapterWrapperFactory(private val fragment: SpacesWorkAllocationFragment) :
    () -> ExpandableAdapterWrapper<AbstractChildItem, AbstractParentItem, SpacesWorkAllocationFragment.SpacesFilterQuery> {

    override fun invoke(): ExpandableAdapterWrapper<AbstractChildItem, AbstractParentItem, SpacesWorkAllocationFragment.SpacesFilterQuery> = object :
        ExpandableAdapterWrapper<AbstractChildItem, AbstractParentItem, SpacesWorkAllocationFragment.SpacesFilterQuery>(false) {

        // Only sector and user parents are refreshed; any other parent type is ignored, and the
        // payload is never read here.
        override fun updateParentItem(item: AbstractParentItem, payload: Any) {
            if (item is WorkAllocationSectorItem)
                fragment.updateSectorStatus(item)
            else if (item is WorkAllocationUserItem)
                fragment.updateUserStatus(item)
        }

        // For both child types the payload must be a Space, otherwise the cast throws
        // ClassCastException; other child types are left unchanged.
        override fun updateChildItem(item: AbstractChildItem, payload: Any) {
            if (item is WorkAllocationUserSpaceItem)
                item.space = payload as Space
            else if (item is WorkAllocationSpaceItem)
                item.space = payload as Space
        }

        // User and sector parents take their identifier from the fragment, keyed by user id or by
        // sector, rather than from the item itself; any other parent keeps its own identifier.
        override fun getParentItemIdentifier(item: AbstractParentItem): Long =
            when {
                item is WorkAllocationUserItem -> fragment.getUserIdentifier(item.user.id)
                item is WorkAllocationSectorItem -> fragment.getSectorIdentifier(item.sector)
                else -> item.identifier
            }

        // User items and unknown types go to index 1. A sector item goes in front of the first
        // sector in the list with a larger sector id, which keeps ascending order if the sectors
        // were already sorted. Example: existing sectors with ids 2 and 7 plus a new id 5 returns
        // the index of sector 7. If no sector has a larger id, the result is null.
        override fun getInsertionPosition(
            items: List<IItem<out RecyclerView.ViewHolder>>,
            newItem: AbstractParentItem
        ): Int? = when {
            newItem is WorkAllocationUserItem -> 1
            newItem is WorkAllocationSectorItem ->
                items.withIndex().find {
                    val other = it.value
                    other is WorkAllocationSectorItem && newItem.sector.id < other.sector.id
                }?.index
            else -> 1
        }

        // Because && binds tighter than ||, this is two alternatives, one per child type. Each
        // alternative requires three things: a blank query or a case-insensitive title match in
        // the language read from the fragment's preferences, and acceptance by SpaceFilterUtil.
        // Any other child type never matches. Example: query "lab" matches a space titled "Chem
        // Lab" only if SpaceFilterUtil.matches also accepts that space.
        override fun matchesCriteria(item: AbstractChildItem, criteria: SpacesWorkAllocationFragment.SpacesFilterQuery): Boolean =
            item is WorkAllocationUserSpaceItem &&
                    (criteria.query.isBlank() ||
                            item.space.getTitle(getLanguageId(fragment.sharedPreferences)).contains(criteria.query, ignoreCase = true))
                    && SpaceFilterUtil.matches(item.space)
                    || item is WorkAllocationSpaceItem &&
                    (criteria.query.isBlank() ||
                            item.space.getTitle(getLanguageId(fragment.sharedPreferences)).contains(criteria.query, ignoreCase = true))
                    && SpaceFilterUtil.matches(item.space)

    }
}
