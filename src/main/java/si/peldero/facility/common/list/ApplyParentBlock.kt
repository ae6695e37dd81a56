package si.peldero.facility.common.list

import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem
import si.peldero.facility.common.list.FlexListAdapter.DataItem

private suspend fun <P, PVH, C, CVH> applyParentBlock(
    adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
    dataItem: DataItem,
    setParentBlock: suspend (ParentDataItem?) -> ParentDataItem?
): ParentDataItem? {
    // A non-parent item reaches the block as null. A null result returns before any child is
    // synced.
    val newParent = setParentBlock((dataItem as? ParentDataItem)) ?: return null
    // Every child of the new parent is re-synced, not only changed ones.
    for (childItem in newParent.childList) {
        adapter.syncToSateHandlers(childItem)
    }
    return newParent
}
