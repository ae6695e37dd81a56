/*
 * Builds a predicate matching data items with the given identifier.
 */
package si.peldero.facility.common.list

internal fun removeItemPredicate(identifier: Long) = { it: FlexListAdapter.DataItem -> it.identifier == identifier }
