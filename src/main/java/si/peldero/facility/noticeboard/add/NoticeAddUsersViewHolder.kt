/*
 * Binds a row of selected recipients, building a fresh NoticeAddUsersAdapter from the item's ids
 * on each bind. A "+N more" label shows only when there are more ids than maxItemCount. Removing a
 * user reports the id through onUserRemoved and recomputes the label without that id. onDestroy
 * detaches the adapter, text and click listener.
 */
package si.peldero.facility.noticeboard.add

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import si.peldero.common.models.FlexUser
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.noticeboard.add.user.NoticeAddUsersAdapter
import si.peldero.facility.util.showIf

class NoticeAddUsersViewHolder(
    view: View,
    private val getUserList: () -> List<FlexUser>,
    private val onAddUserClicked: () -> Unit,
    private val onUserRemoved: (Long) -> Unit
) : FlexListAdapter.ViewHolder<NoticeAddUsersDataItem>(view) {

    private val recycler: RecyclerView = view.findViewById(R.id.userList)
    private val moreTextView: TextView = view.findViewById(R.id.textItemsMore)

    override fun onBind(position: Int, item: NoticeAddUsersDataItem, payloads: List<Any>) {
        recycler.adapter = NoticeAddUsersAdapter(
            getUserList,
            { maxItemCount },
            onAddUserClicked,
            {
                onUserRemoved(it)
                // The item's list is not changed here, so the count comes from subtracting the
                // removed id: 9 ids minus one leaves 8, shown as "+1 more".
                refreshMoreText(item.userList.minus(setOf(it)))
            },

        ).apply { initAddUserItems(recycler.context, item.userList) }

        refreshMoreText(item.userList)

        itemView.setOnClickListener { onAddUserClicked() }

    }

    private fun refreshMoreText(list: List<Long>) {
        moreTextView.showIf {
            (list.size > maxItemCount).apply {
                if (this) {
                    // For example, 10 ids with maxItemCount 7 shows "+3 more".
                    moreTextView.text = String.format("+%s more", list.size - maxItemCount)
                }
            }
        }
    }

    override fun onDestroy() {
        recycler.adapter = null
        moreTextView.text = null
        itemView.setOnClickListener(null)
    }

    companion object {
        private const val maxItemCount = 7
    }
}
