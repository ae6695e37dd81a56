/*
 * Adapts SavedStateHandler to the expanded flag of ParentDataItem. Only parent items are handled,
 * only expanded items pass the predicate, and restoring sets the flag from whether a state is
 * supplied.
 */
package si.peldero.facility.common.list.saved_state

import android.os.Parcelable

import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem
import si.peldero.facility.common.list.FlexListAdapter.DataItem

abstract class ExpandedStateHandler<T: ParentDataItem<*>, S: Parcelable>: SavedStateHandler<T, S>() {

    override val savedStateKey: String = "flex_saved_expandable_state"
    override fun dataItemMatchesHandler(item: DataItem): Boolean {
        return item is ParentDataItem<*>
    }

    override fun dataItemPredicate(dataItem: T): Boolean {
        return dataItem.isExpanded
    }

    override fun restoreDataItemState(dataItem: T, parcelable: S?) {
        // A non-null state expands the item and null collapses it, so the state's contents play no
        // part here.
        dataItem.isExpanded = parcelable != null
    }
}
