/*
 * Flips the item's selection flag in place and returns the same item.
 */
package si.peldero.facility.common.list.extension

import si.peldero.facility.common.list.FlexListAdapter

internal object ToggleSelectionAgain {
    fun toggle(item: FlexListAdapter.DataItem): FlexListAdapter.DataItem {
        item.isSelected = !item.isSelected
        return item
    }
}
