/*
 * List row state for adding a custom tag: an open/closed flag plus callbacks for submitting a tag,
 * opening the input and closing it.
 */
package si.peldero.facility.tasks.materialconsumption

import si.peldero.facility.common.list.FlexListAdapter

data class NewAddonDataItem(
        var isAddCustomTagOpened: Boolean = false,
        val addNewItemListener: (tag: String) -> Unit,
        val openNewItemListener: () -> Unit,
        val closeNewItemListener: () -> Unit,
) : FlexListAdapter.DataItem() {

    override val viewType: Int = 1

    override fun getSearchValues(): List<String> = emptyList()

    /**
     * Data-class copy shares the same callback instances.
     */
    override fun copyData(): NewAddonDataItem = copy()

}
