/*
 * Holds the display state of one expandable sector row whose children are space items. newItem
 * builds an item from the sector id, then updateItem fills in the title, sort order and click
 * listener. updateSectorCount tallies the children it is given by status and stores counts as
 * prefixed strings built from the adapter's prefixes. The view holder displays those strings and
 * calls invokeClickListener on a click. copyData returns an item with its own child list, so later
 * edits to one list do not change the other.
 */
package si.peldero.facility.spaces.adapter

import si.peldero.common.models.Sector
import si.peldero.common.models.Status
import si.peldero.facility.common.list.FlexExpandableListAdapter
import si.peldero.facility.spaces.SpacesAdapter

data class SectorDataItem(
    val sectorId: Long,
    var sectorText: String? = null,
    var departureCountText: String? = null,
    var emptyCountText: String? = null,
    var stayOverCountText: String? = null,
    var outOfOrderCountText: String? = null,
    var isAutoExpandable: Boolean = false,
    var onClickListener : ((SectorDataItem, SectorViewHolder) -> Unit)? = null,
    override var isExpanded: Boolean = false,
    override var viewType: Int = 1,
    var sortOrder: Int = 0
) : FlexExpandableListAdapter.ParentDataItem<AbstractSpaceDataItem>() {

    /**
     * Sector rows take no part in search; they offer no search values.
     */
    override fun getSearchValues(): List<String> = emptyList()
    override var isSearchable: Boolean = false

    fun updateItem(
        sector: Sector,
        adapter: SpacesAdapter,
        clickListener: (SectorDataItem, SectorViewHolder) -> Unit
    ): SectorDataItem {
        sectorText = sector.getTitle(adapter.languageId)
        // Sectors sort by their id; toInt keeps only the low 32 bits of the Long id.
        sortOrder = sector.id.toInt()
        onClickListener = clickListener
        return this
    }

    fun updateSectorCount(
        adapter: SpacesAdapter, spacesList: List<AbstractSpaceDataItem>
    ) : SectorDataItem {

        // Count spaces
        var departureCount = 0
        var emptyCount = 0
        var stayOverCount = 0
        var outOfOrderCount = 0

        spacesList.forEach {

            // Items that are neither SpaceDataItem nor SpaceTurnDownDataItem are not counted.
            if (it is SpaceDataItem) {

                // The first matching branch wins, so an out-of-order space is counted only as out
                // of order, whatever its status. A space whose status matches none of the branches
                // is not counted.
                when {
                    // 8 = out of order
                    it.spaceCalculatedStatus == 8 -> outOfOrderCount++
                    it.spaceStatus == Status.STAY_OVER.value -> stayOverCount++
                    it.spaceStatus == Status.DEPARTURE.value -> departureCount++
                    it.spaceStatus == Status.EMPTY.value -> emptyCount++
                }

            } else if (it is SpaceTurnDownDataItem) {

                when {
                    // A turn-down item is counted through the space item it wraps, using the same
                    // rules as a plain space.
                    it.spaceDataItem.spaceCalculatedStatus == 8 -> outOfOrderCount++
                    it.spaceDataItem.spaceStatus == Status.STAY_OVER.value -> stayOverCount++
                    it.spaceDataItem.spaceStatus == Status.DEPARTURE.value -> departureCount++
                    it.spaceDataItem.spaceStatus == Status.EMPTY.value -> emptyCount++
                }

            }

        }

        // For example, with a departure prefix of D and three departures, the text becomes D=3.
        departureCountText = "${adapter.departurePrefix}=$departureCount"
        emptyCountText = "${adapter.emptyPrefix}=$emptyCount"
        stayOverCountText = "${adapter.stayOverPrefix}=$stayOverCount"
        outOfOrderCountText = "${adapter.outOfOrderPrefix}=$outOfOrderCount"

        return this
    }

    /**
     * Returns null when no listener is set, so a click then does nothing.
     */
    fun invokeClickListener(holder: SectorViewHolder): Unit? {
        return onClickListener?.invoke(this, holder)
    }

    internal override fun copyData(): SectorDataItem {
        // copy() carries the constructor properties, so the same listener reference is shared;
        // the children and check state sit in the base class and are carried over by hand.
        return copy().also { it.childList = childList.toMutableList(); it.isChecked = isChecked }
    }

    companion object {
        fun newItem(
            sector: Sector,
            adapter: SpacesAdapter,
            clickListener: (SectorDataItem, SectorViewHolder) -> Unit
        ): SectorDataItem {
            // The constructor sets only sectorId; the title, sort order and listener come from
            // updateItem.
            return SectorDataItem(sector.id).updateItem(sector, adapter, clickListener)
        }
    }

}
