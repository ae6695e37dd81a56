/*
 * A group heading item that holds only a title and a view type. It is never searchable, gives no
 * search values and copies itself through the data class copy.
 */
package si.peldero.facility.common.list.selectable.impl.space

import si.peldero.facility.common.list.FlexListAdapter

data class SpaceGroupNameDataItem(
    val title: String,
    override val viewType: Int
) : FlexListAdapter.DataItem() {

    override var isSearchable: Boolean = false
    override fun getSearchValues(): List<String> = emptyList()

    override fun copyData(): SpaceGroupNameDataItem = this.copy()
}
