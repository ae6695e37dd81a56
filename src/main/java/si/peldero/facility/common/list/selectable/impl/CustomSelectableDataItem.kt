/*
 * A list item keyed by a string id that can be searched only by its title. documentReferenceId
 * defaults to id.
 */
package si.peldero.facility.common.list.selectable.impl

import si.peldero.facility.common.list.FlexListAdapter

data class CustomSelectableDataItem(
    private val id: String,
    var title: String,
    private val documentReferenceId: String = id,
    override var isSelected: Boolean = false,
    override val viewType: Int = 0
) : FlexListAdapter.DataItem() {
    override fun getSearchValues(): List<String> {
        return listOfNotNull(
            title
        )
    }

    /**
     * The data-class copy keeps every field, including isSelected.
     */
    override fun copyData() = copy()
}
