package si.peldero.facility.common.list.extension

import si.peldero.facility.common.list.FlexListAdapter

internal object ToggleSelection {
    /**
     * Flips isSelected in place and returns the same item, not a copy.
     */
    fun toggle(item: FlexListAdapter.DataItem): FlexListAdapter.DataItem {
        //if this item is not selected. select the item.
        //if the item was previously selected. deselect it.
        item.isSelected = !item.isSelected
        return item
    }
}
