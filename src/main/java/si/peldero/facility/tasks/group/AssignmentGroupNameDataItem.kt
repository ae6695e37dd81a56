/*
 * Header row data holding a fixed title, left out of search, with view type 0 unless another is
 * given.
 */
package si.peldero.facility.tasks.group

import si.peldero.facility.common.list.FlexListAdapter

data class AssignmentGroupNameDataItem(
    val title: String,
    override val viewType: Int = 0,
) : FlexListAdapter.DataItem() {

    override var isSearchable: Boolean = false

    override fun getSearchValues(): List<String> = emptyList()

    override fun copyData(): AssignmentGroupNameDataItem = copy()
}
