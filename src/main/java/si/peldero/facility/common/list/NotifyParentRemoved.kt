package si.peldero.facility.common.list

import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem
import si.peldero.facility.common.list.FlexListAdapter.DataItem

private suspend fun notifyParentRemoved(onComplete: suspend (ParentDataItem?) -> Unit, dataItem: DataItem) {
    // Reports null when the removed item was not a parent.
    onComplete(dataItem as? ParentDataItem)
}
