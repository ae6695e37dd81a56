/*
 * Base for child rows of FlexExpandableListAdapter, each carrying a Long sort order.
 */
package si.peldero.facility.common.list

/**
 * Child item of [FlexExpandableListAdapter]
 */
@Suppress("MemberVisibilityCanBePrivate")
abstract class AbstractChildDataItem : FlexExpandableListAdapter.ChildDataItem() {

    abstract val sortOrder: Long
}
