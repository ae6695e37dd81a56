package si.peldero.facility.common.list

import kotlinx.coroutines.Dispatchers
import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem
import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentViewHolder

internal suspend fun <P, PVH, C, CVH> collapseParent(
    adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
    parent: ParentDataItem,
    holder: ParentViewHolder
) {
    // The completion callback runs on the main dispatcher, so onParentCollapsed sees the holder
    // after the flag changes.
    adapter.setParentItem(
        parent.identifier, onCompletion = { adapter.onParentCollapsed(holder as PVH) },
        onExecuteOn = Dispatchers.Main
    ) {
        // A null item stays null.
        it?.isExpanded = false
        return@setParentItem it
    }
}
