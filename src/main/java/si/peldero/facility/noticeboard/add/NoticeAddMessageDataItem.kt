/*
 * Holds the translated hint for the message input row of the notice list. newItem resolves the
 * string resource through TranslationUtil, and the adapter picks the row layout by viewType.
 */
package si.peldero.facility.noticeboard.add

import android.content.Context
import androidx.annotation.StringRes
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.common.list.FlexListAdapter

data class NoticeAddMessageDataItem(val messageHint: String?, override val viewType: Int) : FlexListAdapter.DataItem() {
    /**
     * Returns no values, so search never matches this row.
     */
    override fun getSearchValues(): List<String> = listOf()

    override fun copyData(): NoticeAddMessageDataItem = copy()

    companion object {
        fun newItem(context: Context, @StringRes messageHintRes: Int, viewType: Int): NoticeAddMessageDataItem
                = NoticeAddMessageDataItem(messageHint = TranslationUtil.getString(context, messageHintRes), viewType = viewType)
    }
}
