package si.peldero.facility.common.list

import android.os.Bundle
import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem
import si.peldero.facility.common.list.FlexListAdapter.DataItem

private suspend fun <P, PVH, C, CVH> initParentItems(
    adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
    initBlock: suspend () -> Iterable<ParentDataItem>,
    savedInstanceState: Bundle?
): List<DataItem> {
    val parentItemList = initBlock()
    val finalList = mutableListOf<DataItem>()
    parentItemList.forEach {
        for (item in it.childList) {
            // Search sequences are prepared before the children reach the state handlers.
            item.transformSearchSequence()
        }
        // All children are synced, including children of collapsed parents.
        adapter.initSyncToSateHandlers(savedInstanceState, it.childList)
        val parentList = mutableListOf<DataItem>(it)
        // A collapsed parent adds only its own row: A(expanded)[a1], B(collapsed)[b1] gives A, a1,
        // B.
        if (it.isExpanded) {
            parentList.addAll(it.childList)
        }
        finalList.addAll(parentList)
    }
    return finalList
}
