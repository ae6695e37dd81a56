/*
 * Binds one selected-user row. The card shows the user's name, the icon removes that user by id
 * through onUserRemoved, and a tap on the row itself calls onAddUserClicked. onDestroy clears the
 * text and both listeners.
 */
package si.peldero.facility.noticeboard.add.user

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class NoticeAddUserViewHolder(
    view: View,
    private val onAddUserClicked: () -> Unit,
    private val onUserRemoved: (userId: Long) -> Unit,
) : FlexListAdapter.ViewHolder<NoticeAddUserDataItem>(view) {

    private val card: CardView = view.findViewById(R.id.common_item_deletable_card)
    private val user: TextView = view.findViewById(R.id.common_item_deletable_title)
    private val icon: ImageView = view.findViewById(R.id.common_item_deletable_icon)

    override fun onBind(position: Int, item: NoticeAddUserDataItem, payloads: List<Any>) {
        // These are reset on each bind, so the card has no foreground drawable and stays clickable
        // whatever row used this view before.
        card.foreground = null
        card.isClickable = true

        user.text = item.userText

        // The lambda captures this item's id. Each rebind replaces the listener, so a tap always
        // removes the user currently shown.
        icon.setOnClickListener { onUserRemoved(item.userId) }
        itemView.setOnClickListener { onAddUserClicked() }
    }

    override fun onDestroy() {
        user.text = null

        icon.setOnClickListener(null)
        itemView.setOnClickListener(null)
    }
}
