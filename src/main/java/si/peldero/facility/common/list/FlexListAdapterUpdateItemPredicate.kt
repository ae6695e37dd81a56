/*
 * Returns the same identifier-equality predicate as setItemPredicate does.
 */
package si.peldero.facility.common.list

import si.peldero.facility.common.list.FlexListAdapter.DataItem

fun updateItemPredicate(identifier: Long): (DataItem) -> Boolean =
    { it.identifier == identifier }
