/*
 * Binds a seen-list item to its title and users text views, colouring the users text primary_dark
 * when seen and gray otherwise.
 */
package si.peldero.facility.noticeboard.seen

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.setTextColorRes

/**
 * Messages seen item view holder
 */
class NoticeSeenViewHolder(view: View) :
        FlexListAdapter.ViewHolder<NoticeSeenDataItem>(view) {

    private val title = view.findViewById<TextView>(R.id.messages_seen_item_title)
    private val users = view.findViewById<TextView>(R.id.messages_seen_item_users)

    override fun onBind(position: Int, item: NoticeSeenDataItem, payloads: List<Any>) {
        title.text = item.title
        users.text = item.users

        // Set color
        users.setTextColorRes(if(item.seen) R.color.primary_dark else R.color.gray)
    }

    /**
     * Clears both texts so the views keep no item text after the holder is destroyed.
     */
    override fun onDestroy() {
        title.text = null
        users.text = null
    }
}
