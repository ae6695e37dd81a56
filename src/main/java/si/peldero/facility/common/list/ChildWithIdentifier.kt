package si.peldero.facility.common.list

import si.peldero.facility.common.list.FlexExpandableListAdapter.ChildDataItem

private fun childWithIdentifier(identifier: Long): (ChildDataItem) -> Boolean {
    // Matches by identifier only. Callers using indexOfFirst get the earliest child with it.
    return { it.identifier == identifier }
}
