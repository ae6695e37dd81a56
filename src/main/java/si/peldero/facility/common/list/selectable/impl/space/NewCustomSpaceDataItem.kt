/*
 * Row data for the add-custom-space entry: it holds whether the text input is open and the
 * callbacks the holder calls. copyData returns a shallow data-class copy.
 */
package si.peldero.facility.common.list.selectable.impl.space

import si.peldero.facility.common.list.FlexListAdapter

data class NewCustomSpaceDataItem(
    var isAddCustomTagOpened: Boolean = false,
    val addNewItemListener: (text: String) -> Unit,
    val openNewItemListener: () -> Unit,
    val closeNewItemListener: () -> Unit,
    override val viewType: Int
) : FlexListAdapter.DataItem() {

    override fun copyData() = copy()
    override fun getSearchValues() = emptyList<String>()
}
