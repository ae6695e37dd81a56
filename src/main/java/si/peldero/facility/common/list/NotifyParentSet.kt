package si.peldero.facility.common.list

import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem
import si.peldero.facility.common.list.FlexListAdapter.DataItem

private suspend fun notifyParentSet(onComplete: suspend (ParentDataItem?) -> Unit, dataItem: DataItem) {
    // Reports null when the item was not a parent.
    onComplete(dataItem as? ParentDataItem)
}
