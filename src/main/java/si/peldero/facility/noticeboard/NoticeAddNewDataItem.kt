/*
 * List entry for the "add new" row. It holds a translated title and a view type, and it stays out
 * of search. newItem builds it by filling the title from a Context.
 */
package si.peldero.facility.noticeboard

import android.content.Context

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

/**
 * Notice item data item.
 */
data class NoticeAddNewDataItem(
    var title: String? = null,
    override val viewType: Int
) : FlexListAdapter.DataItem() {

    /**
     * The row is never matched by search, so its search values are empty.
     */
    override var isSearchable: Boolean = false

    override fun getSearchValues(): List<String> = emptyList()

    override fun copyData(): NoticeAddNewDataItem {
        // The data-class copy keeps title and viewType. isSearchable is not a constructor field,
        // so it resets to false.
        return copy()
    }

    fun updateItem(context: Context) = this.apply {
        // This overwrites the title and returns the same instance, so it can be chained after
        // construction.
        this.title = TranslationUtil.getString(context, R.string.add_meta)
    }

    companion object {

        fun newItem(context: Context, viewType: Int): NoticeAddNewDataItem {
            return NoticeAddNewDataItem(viewType = viewType).updateItem(context)
        }
    }
}
