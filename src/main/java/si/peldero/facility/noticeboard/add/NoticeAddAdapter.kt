/*
 * Builds a three-row form for composing a notice: a recipients row, a message row and a
 * confirm/cancel row. The adapter keeps no form state of its own. Its view holders read the
 * current message and user list through the getter lambdas and report edits and clicks through the
 * callbacks. initAddMessageItems must run first to create the rows. After that, updateUserItem can
 * swap the recipient list in the existing users row. Both run their list changes through
 * launchOnMain.
 */
package si.peldero.facility.noticeboard.add

import android.content.Context
import android.view.View
import kotlinx.coroutines.Job
import si.peldero.common.models.FlexUser
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListAdapter.DataItem
import si.peldero.facility.common.list.FlexListAdapter.ViewHolder

class NoticeAddAdapter(
    private val getMessage: () -> String?,
    private val getUserList: () -> List<FlexUser>,
    private val onMessageChanged: (String?) -> Unit,
    private val onAddUserClicked: () -> Unit,
    private val onUserRemoved: (Long) -> Unit,
    private val onConfirmClicked: () -> Unit,
    private val onCancelClicked: () -> Unit
) : FlexListAdapter<DataItem, ViewHolder<DataItem>>() {
    /**
     * Types 1 and 2 must stay in step with getViewHolder; any other value gets the confirm layout.
     */
    override fun getLayoutRes(viewType: Int): Int {
        return when (viewType) {
            1 -> R.layout.messages_add_user_item_layout
            2 -> R.layout.messages_add_message_item_layout
            else -> R.layout.messages_add_confirm_item_layout
        }
    }

    /**
     * Each holder is typed to its own item class, so the cast only holds while each view type is
     * paired with the item kind it binds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getViewHolder(view: View, viewType: Int): ViewHolder<DataItem> =
        when (viewType) {
            1 -> NoticeAddUsersViewHolder(view, getUserList, onAddUserClicked, onUserRemoved) as ViewHolder<DataItem>
            2 -> NoticeAddMessageViewHolder(view, getMessage, onMessageChanged) as ViewHolder<DataItem>
            else -> NoticeAddConfirmViewHolder(view, onConfirmClicked, onCancelClicked) as ViewHolder<DataItem>
        }

    override val sortComparator: Comparator<DataItem>? = null

    override val filterPredicate: ((DataItem) -> Boolean)? = null

    fun initAddMessageItems(context: Context, userList: List<Long>): Job = launchOnMain {
        initItems {
            mutableListOf<DataItem>(
                NoticeAddUsersDataItem.newItem(context, R.string.generic_send_to, userList, 1),
                NoticeAddMessageDataItem.newItem(context, R.string.generic_type_a_message, 2),
                NoticeAddConfirmDataItem.newItem(context, R.string.generic_send, R.string.cancel)
            )
        }
    }

    /**
     * Finds the row by item class rather than position and replaces only its recipient IDs,
     * leaving the message and confirm rows as they are.
     */
    fun updateUserItem(userList: List<Long>) {
        launchOnMain {
            updateItem({ it is NoticeAddUsersDataItem }) { (it as NoticeAddUsersDataItem).updateItem(userList) }
        }
    }
}
