/*
 * Parent-row base whose children are AbstractChildDataItem, with an Int sort order.
 */
package si.peldero.facility.common.list

/**
 * Parent item of [FlexExpandableListAdapter]
 */
@Suppress("MemberVisibilityCanBePrivate")
abstract class AbstractParentDataItem : FlexExpandableListAdapter.ParentDataItem<AbstractChildDataItem>() {

    abstract val sortOrder: Int
}
