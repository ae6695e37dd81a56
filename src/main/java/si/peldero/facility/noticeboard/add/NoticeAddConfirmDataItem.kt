/*
 * Holds the labels for the send and cancel buttons, resolved from string resources through
 * TranslationUtil when newItem builds the item.
 */
package si.peldero.facility.noticeboard.add

import android.content.Context
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.common.list.FlexListAdapter

data class NoticeAddConfirmDataItem(
    val confirmText: String?,
    val cancelText: String?,
) : FlexListAdapter.DataItem() {
    companion object {
        fun newItem(context: Context, confirmId: Int, cancelId: Int) =
            NoticeAddConfirmDataItem(
                confirmText = TranslationUtil.getString(context, confirmId),
                cancelText = TranslationUtil.getString(context, cancelId),
            )
    }

    /**
     * With no search values, text search has nothing to match in this row.
     */
    override fun getSearchValues(): List<String> = emptyList()

    override fun copyData() = copy()
}
