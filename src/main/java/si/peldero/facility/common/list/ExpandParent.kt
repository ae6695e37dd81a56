package si.peldero.facility.common.list

import kotlinx.coroutines.Dispatchers
import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem
import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentViewHolder

internal suspend fun <P, PVH, C, CVH> expandParent(
    adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
    parent: ParentDataItem,
    holder: ParentViewHolder
) {
    // The completion callback runs on the main dispatcher, so onParentExpanded sees the holder
    // after the flag changes.
    adapter.setParentItem(
        parent.identifier,
        onCompletion = { adapter.onParentExpanded(holder as PVH) },
        onExecuteOn = Dispatchers.Main
    ) {
        // A null item stays null.
        it?.isExpanded = true
        return@setParentItem it
    }
}
