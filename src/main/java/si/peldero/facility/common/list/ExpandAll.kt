package si.peldero.facility.common.list

import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem

// Expands only the given parent and collapses every other parent.
internal suspend fun <P, PVH, C, CVH> expandAll(
    adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
    parent: ParentDataItem
) {
    // Only one change notification is sent, after every parent in the list has been updated.
    adapter.getDataList(onCompletion = {
        it.forEach {data ->
            if(data is ParentDataItem){
                adapter.setParentItem(data.identifier, false){
                    // Matches by identifier, not by instance. A null item stays null.
                    it?.isExpanded = it?.identifier == parent.identifier
                    it
                }
            }
        }
        adapter.notifyDataChanged()
    })
}
