package si.peldero.facility.common.list

import kotlin.jvm.internal.Ref
import si.peldero.facility.common.list.FlexExpandableListAdapter.ChildDataItem

private suspend fun notifyChildRemoved(onComplete: suspend (ChildDataItem?) -> Unit, removedChildItem: Ref.ObjectRef<ChildDataItem?>) {
    // Reports null if nothing was stored in the ref.
    onComplete(removedChildItem.element)
}
