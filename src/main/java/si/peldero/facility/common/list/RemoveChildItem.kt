package si.peldero.facility.common.list

import kotlin.jvm.internal.Ref
import si.peldero.facility.common.list.FlexExpandableListAdapter.ChildDataItem
import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem

private suspend fun <P, PVH, C, CVH> removeChildItem(
    adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
    parent: ParentDataItem?,
    predicate: (ChildDataItem) -> Boolean,
    removedChildItem: Ref.ObjectRef<ChildDataItem?>,
    updateParentBlock: suspend (ParentDataItem) -> ParentDataItem?
): ParentDataItem? {
    // A null parent returns null without calling updateParentBlock.
    val parentItem = parent ?: return null
    // Only the first matching child is removed.
    val childItemIndexToRemove = parentItem.childList.indexOfFirst(predicate)
    return if (childItemIndexToRemove > -1) {
        val removedItem = parentItem.childList.removeAt(childItemIndexToRemove)
        // The ref carries the removed child back to the caller.
        removedChildItem.element = removedItem
        adapter.removeFromSateHandlers(removedItem)
        // A null result from updateParentBlock is returned as is.
        updateParentBlock(parentItem)
    } else {
        // No match: the parent is returned unchanged and the ref is left untouched.
        parentItem
    }
}
