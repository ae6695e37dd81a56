package si.peldero.facility.common.list

import kotlin.jvm.internal.Ref
import si.peldero.facility.common.list.FlexExpandableListAdapter.ChildDataItem

private suspend fun notifyChildSet(onComplete: suspend (ChildDataItem?) -> Unit, childItem: Ref.ObjectRef<ChildDataItem?>) {
    // Passes whatever the ref holds, which is null if nothing was set.
    onComplete(childItem.element)
}
