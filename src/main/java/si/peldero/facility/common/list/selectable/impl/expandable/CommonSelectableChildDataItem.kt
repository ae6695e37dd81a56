/*
 * Child row model for expandable selectable lists. documentReferenceId defaults to the id as text,
 * so id 42 gives "42". viewType 2 separates these rows from parent rows, which use 1.
 */
package si.peldero.facility.common.list.selectable.impl.expandable

import si.peldero.facility.common.list.FlexExpandableListAdapter

/**
 * Common data-class that represents the [FlexExpandableListAdapter.ChildDataItem] in expandable implementations
 */
data class CommonSelectableChildDataItem(
    val id: Long,
    var title: String,
    val documentReferenceId: String = id.toString(),
    override var isSelected: Boolean = false,
    override val viewType: Int = 2
) : FlexExpandableListAdapter.ChildDataItem() {

    override fun copyData(): CommonSelectableChildDataItem {
        return copy()
    }

    override fun getSearchValues(): List<String> = listOfNotNull(title)
}
