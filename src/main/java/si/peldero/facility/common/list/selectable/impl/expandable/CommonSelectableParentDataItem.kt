/*
 * Parent row model for expandable selectable lists, with viewType 1 against the child's 2. Besides
 * isSelected it tracks isExpanded, and its isChecked may also be null alongside true and false.
 * documentReferenceId defaults to the id as text.
 */
package si.peldero.facility.common.list.selectable.impl.expandable

import si.peldero.facility.common.list.FlexExpandableListAdapter

/**
 * Common data-class that represents the [FlexExpandableListAdapter.ParentDataItem] in expandable implementations
 */
data class CommonSelectableParentDataItem(
    val id: Long,
    var title: String,
    val documentReferenceId: String = id.toString(),
    override var isSelected: Boolean = false,
    override var isExpanded: Boolean = false,
    var isAutoExpandable: Boolean = true,
    override var isChecked: Boolean? = false,
    override val viewType: Int = 1
) : FlexExpandableListAdapter.ParentDataItem<CommonSelectableChildDataItem>() {

    override fun copyData(): CommonSelectableParentDataItem {
        // The data-class copy carries over every constructor field, including isExpanded,
        // isAutoExpandable and isChecked.
        return copy()
    }

    override fun getSearchValues(): List<String> = listOfNotNull(title)
}
