/*
 * Holds a selectable entry whose reference id defaults to the id as text, for example "42" for id
 * 42.
 */
package si.peldero.facility.common.list.selectable.impl

import si.peldero.facility.common.list.FlexListAdapter.DataItem

data class CommonSelectableDataItem(
    val id: Long,
    val title: String,
    val documentReferenceId: String = id.toString(),
    override var isSelected: Boolean = false,
    override val viewType: Int = 0,
) : DataItem() {

    override fun copyData(): CommonSelectableDataItem {
        return copy()
    }

    /**
     * Search matches on the title alone.
     */
    override fun getSearchValues(): List<String> = listOfNotNull(
            title
        )
}
