package si.peldero.facility.common.list

import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem

private fun parentWithIdentifier(identifier: Long): (ParentDataItem) -> Boolean {
    // Matches a parent by its identifier, not by instance equality.
    return { it.identifier == identifier }
}
