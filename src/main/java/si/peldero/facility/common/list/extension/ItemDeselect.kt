/*
 * Clears the selection flag on the given item in place and returns it.
 */
package si.peldero.facility.common.list.extension

import si.peldero.facility.common.list.FlexListAdapter

internal object ItemDeselect {
    fun deselect(item: FlexListAdapter.DataItem): FlexListAdapter.DataItem {
        item.isSelected = false
        return item
    }
}
