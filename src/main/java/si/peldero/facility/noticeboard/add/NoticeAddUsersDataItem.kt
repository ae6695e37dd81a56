/*
 * Holds the selected recipient ids and a translated hint text as one row of a FlexListAdapter
 * list. It gives no search values, and newItem resolves the hint string resource through
 * TranslationUtil before building the item.
 */
package si.peldero.facility.noticeboard.add

import android.content.Context
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.common.list.FlexListAdapter

data class NoticeAddUsersDataItem(
    private val userHintText: String,
    var userList: List<Long>,
    override val viewType : Int
) : FlexListAdapter.DataItem() {
    override fun copyData(): NoticeAddUsersDataItem {
        // The data-class copy shares the same userList reference, but updateItem swaps the
        // reference instead of mutating the list, so the original keeps its ids.
        return this.copy()
    }

    override fun getSearchValues(): List<String> {
        return emptyList()
    }

    fun updateItem(userIds: List<Long>): NoticeAddUsersDataItem {
        // Changes this instance and returns it for chaining.
        userList = userIds
        return this
    }

    companion object {
        fun newItem(
            context: Context,
            userHintText: Int,
            userList: List<Long>,
            viewType: Int
        ): NoticeAddUsersDataItem {
            return NoticeAddUsersDataItem(
                TranslationUtil.getString(context, userHintText),
                userList,
                viewType
            ).updateItem(userList)
        }
    }
}
