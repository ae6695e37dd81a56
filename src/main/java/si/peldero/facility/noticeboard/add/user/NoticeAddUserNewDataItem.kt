/*
 * Models the add-users row: its view type, a hint string resolved from a string resource, and a
 * flag saying whether the hint is shown. newItem creates the row and runs updateItem, which sets
 * the text and the flag together. updateHintVisibility changes only the flag. Both update methods
 * change this instance and return it.
 */
package si.peldero.facility.noticeboard.add.user

import android.content.Context
import androidx.annotation.StringRes
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.common.list.AbstractSortableItem

data class NoticeAddUserNewDataItem(
    override val viewType: Int,
    var hintText: String? = null,
    var isHintVisible: Boolean = true
) : AbstractSortableItem<Long>() {

    /**
     * Long.MIN_VALUE is below every possible user id, so in an ascending sort this row comes
     * before every NoticeAddUserDataItem.
     */
    override val sortOrder: Long = Long.MIN_VALUE

    override fun copyData(): NoticeAddUserNewDataItem {
        return copy()
    }

    override fun getSearchValues(): List<String> {
        return emptyList()
    }

    fun updateItem(context: Context, @StringRes stringId: Int, isHintVisible: Boolean): NoticeAddUserNewDataItem {
        this.hintText = TranslationUtil.getString(context, stringId)
        this.isHintVisible = isHintVisible

        return this
    }

    fun updateHintVisibility(isHintVisible: Boolean): NoticeAddUserNewDataItem {
        this.isHintVisible = isHintVisible

        return this
    }

    companion object {
        fun newItem(context: Context, @StringRes stringId: Int, isHintVisible: Boolean, viewType: Int): NoticeAddUserNewDataItem {
            return NoticeAddUserNewDataItem(viewType).updateItem(context, stringId, isHintVisible)
        }
    }
}
