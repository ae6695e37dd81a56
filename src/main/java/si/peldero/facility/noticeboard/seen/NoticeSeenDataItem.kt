/*
 * Builds one row of the list of who has and has not seen a notice: a seen flag, a translated
 * title, and one string holding the full names of the matching users. newItem makes the row and
 * fills its names right away through updateItem. updateItem can be called again later to refresh
 * the same instance in place. "/" marks a row with no names.
 */
package si.peldero.facility.noticeboard.seen

import android.content.Context
import androidx.annotation.StringRes
import si.peldero.common.models.FlexUser
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.getFullName

data class NoticeSeenDataItem(
    val seen: Boolean,
    val title: String?,
    var users: String = "/"
) : FlexListAdapter.DataItem() {

    companion object {

        fun newItem(context: Context, seen: Boolean, @StringRes seenStringId: Int, userList: List<FlexUser>, seenList: List<Long>?): NoticeSeenDataItem {
            return NoticeSeenDataItem(seen, TranslationUtil.getString(context, seenStringId))
                    .updateItem(context, userList, seenList)
        }
    }

    /**
     * users is a constructor property, so the copy keeps its current text.
     */
    override fun copyData(): NoticeSeenDataItem {
        return copy()
    }

    override fun getSearchValues(): List<String> {
        return emptyList()
    }

    /**
     * Changes this item and returns it, so calls can be chained. For example, seenList [3, 7]
     * where only user 7 exists gives just that user's name. A null list, or one with no matches,
     * gives "/".
     */
    fun updateItem(context: Context, userList: List<FlexUser>, seenList: List<Long>?): NoticeSeenDataItem {
        // Names of the known users in the order of seenList; ids without a matching user are skipped
        users = if (seenList != null) {
            seenList.mapNotNull { id -> userList.firstOrNull { it.id == id } }.takeIf { it.isNotEmpty() }?.joinToString(", ") { it.getFullName(context) } ?: "/"
        } else {
            "/"
        }

        return this
    }
}
