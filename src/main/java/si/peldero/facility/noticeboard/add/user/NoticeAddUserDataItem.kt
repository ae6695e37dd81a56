/*
 * Represents one selected user as a sortable list row, keyed by user id. The display name comes
 * from looking that id up in a supplied user list. newItem builds the row and fills the name in
 * one step, and updateItem can be called again to refresh the same instance.
 */
package si.peldero.facility.noticeboard.add.user

import android.content.Context
import si.peldero.common.models.FlexUser
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.util.getFullName

data class NoticeAddUserDataItem(
    val userId: Long,
    var userText: String? = null
) : AbstractSortableItem<Long>() {

    /**
     * Rows sort by user id, not by name.
     */
    override val sortOrder: Long = userId

    override fun copyData(): NoticeAddUserDataItem {
        return copy()
    }

    override fun getSearchValues(): List<String> {
        return emptyList()
    }

    fun updateItem(context: Context, userList: List<FlexUser>): NoticeAddUserDataItem {
        val user = userList.firstOrNull { it.id == userId }

        // If no user in the list has this id, the text becomes null and any earlier name is
        // cleared.
        userText = user?.getFullName(context)

        return this
    }

    companion object {

        fun newItem(context: Context, userId: Long, userList: List<FlexUser>): NoticeAddUserDataItem {
            return NoticeAddUserDataItem(userId).updateItem(context, userList)
        }
    }
}
