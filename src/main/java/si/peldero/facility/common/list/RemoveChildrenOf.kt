package si.peldero.facility.common.list

import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem
import si.peldero.facility.common.list.FlexListAdapter.DataItem

internal suspend fun <P, PVH, C, CVH> removeChildrenOf(
    adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
    dataItem: DataItem
) {
    // Non-parent items are ignored. Only the state handler entries are dropped, and the child list
    // is kept.
    val parent = dataItem as? ParentDataItem ?: return
    val childList = parent.childList ?: return
    for (item in childList) {
        adapter.removeFromSateHandlers(item)
    }
}
