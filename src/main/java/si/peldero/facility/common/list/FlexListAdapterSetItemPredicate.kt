/*
 * Builds a predicate matching items whose identifier equals the given one.
 */
package si.peldero.facility.common.list

import si.peldero.facility.common.list.FlexListAdapter.DataItem

fun setItemPredicate(identifier: Long): (DataItem) -> Boolean =
    { it.identifier == identifier }
