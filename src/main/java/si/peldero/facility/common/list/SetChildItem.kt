package si.peldero.facility.common.list

import kotlin.jvm.internal.Ref
import si.peldero.facility.common.list.FlexExpandableListAdapter.ChildDataItem
import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem

private suspend fun <P, PVH, C, CVH> setChildItem(
    adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
    parent: ParentDataItem?,
    predicate: (ChildDataItem) -> Boolean,
    setChildBlock: suspend (ChildDataItem?) -> ChildDataItem?,
    childItem: Ref.ObjectRef<ChildDataItem?>,
    updateParentBlock: suspend (ParentDataItem) -> ParentDataItem?
): ParentDataItem? {
    val parentItem = parent ?: return null
    val childItemIndex = parentItem.childList.indexOfFirst(predicate)
    val isFound = childItemIndex > -1
    // The block gets a copy, so the stored child stays unchanged until it is replaced. The block
    // gets null when no child matches.
    val itemToModify = if (isFound) (parentItem.childList[childItemIndex].copyDataItem() as? ChildDataItem) else null
    val newChildItem = setChildBlock(itemToModify)
    // A null from the block leaves the list and the ref untouched.
    return if (newChildItem != null) {
        // The child is prepared and synced before it goes into the list.
        newChildItem.transformSearchSequence()
        adapter.syncToSateHandlers(newChildItem)
        if (isFound) {
            parentItem.childList[childItemIndex] = newChildItem
        } else {
            // When no child matches, the new child is appended at the end.
            parentItem.childList.add(newChildItem)
        }
        childItem.element = newChildItem
        // A null from updateParentBlock falls back to the modified parent.
        updateParentBlock(parentItem) ?: parentItem
    } else {
        parentItem
    }

}
