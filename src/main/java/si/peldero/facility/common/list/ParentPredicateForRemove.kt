package si.peldero.facility.common.list

import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem
import si.peldero.facility.common.list.FlexListAdapter.DataItem

/**
 * Non-parent items never match, so the predicate only sees parents.
 */
private fun parentPredicateForRemove(predicate: (DataItem) -> Boolean): (DataItem) -> Boolean {
    return p@{ dataItem ->
        if (dataItem is ParentDataItem) return@p predicate(dataItem) else return@p false
    }
}
