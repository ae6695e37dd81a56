/*
 * Data for the parent-only switch row, with a title, a mutable checked state and a view type, left
 * out of search.
 */
package si.peldero.facility.tasks.group

import si.peldero.facility.common.list.FlexListAdapter

data class AssignmentShowOnlyParentDataItem(
    val title: String,
    override var isSelected: Boolean,
    override val viewType: Int,
) : FlexListAdapter.DataItem() {

    override var isSearchable: Boolean = false

    override fun getSearchValues(): List<String> = emptyList()

    override fun copyData(): AssignmentShowOnlyParentDataItem = copy()
}
