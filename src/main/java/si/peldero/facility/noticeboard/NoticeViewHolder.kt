/*
 * Binds a NoticeDataItem to the views of one noticeboard card and routes taps to three callbacks.
 * A tap on the card passes the document reference and id, a tap on the seen count passes the
 * document reference, and the mark-as-seen button passes the document reference. The button
 * appears only on notices from other users. onDestroy releases the texts and click listeners set
 * in onBind.
 */
package si.peldero.facility.noticeboard

import android.graphics.Paint
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import si.peldero.common.utils.with
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.setBackgroundTintRes

class NoticeViewHolder(
        view: View,
        private val onItemClickListener: (documentReferenceId: String, id: Long) -> Unit,
        private val onItemSeenListener: (documentReferenceId: String) -> Unit,
        private val onItemMarkAsSeenListener: (documentReferenceId: String) -> Unit
) : FlexListAdapter.ViewHolder<NoticeDataItem>(view) {

    private val card: CardView = view.findViewById(R.id.messages_item_card)
    private val created: TextView = view.findViewById(R.id.messages_item_created)
    private val senderInitials: TextView = view.findViewById(R.id.messages_item_sender_initials)
    private val sender: TextView = view.findViewById(R.id.messages_item_sender)
    private val title: TextView = view.findViewById(R.id.messages_item_title)
    private val showMore: TextView = view.findViewById(R.id.messages_item_show_more)
    private val seenCount: TextView = view.findViewById(R.id.messages_item_seen_count)
    private val seenBtn: Button = view.findViewById(R.id.messages_item_seen_btn)

    /**
     * Every view and listener is set again on each bind, so no state from an item bound earlier
     * stays behind.
     */
    override fun onBind(position: Int, item: NoticeDataItem, payloads: List<Any>) {
        created.text = item.createdText
        senderInitials.text = item.senderInitials
        sender.text = item.senderText
        title.text = item.messageText

        // Collapsed items cap the title at 15 lines and show an underlined "show more" label.
        // Expanded items lift the cap and remove the label from the layout.
        if (item.ellipsizeText) {
            title.maxLines = 15
            showMore.paintFlags = showMore.paintFlags.with(Paint.UNDERLINE_TEXT_FLAG)
            showMore.text = item.showMoreText
            showMore.visibility = View.VISIBLE
        } else {
            title.maxLines = Integer.MAX_VALUE
            showMore.visibility = View.GONE
        }

        seenCount.text = item.seenCountText

        seenCount.setOnClickListener { onItemSeenListener(item.documentReferenceId) }

        // Own notices get the pale teal card, and the mark-as-seen button is hidden. INVISIBLE
        // keeps its space, so the card layout stays the same size as other notices.
        if (item.isUserSender) {
            card.setCardBackgroundColor(ContextCompat.getColor(card.context, R.color.pale_teal))
            seenBtn.setOnClickListener(null)
            seenBtn.visibility = View.INVISIBLE
        } else {
            card.setCardBackgroundColor(ContextCompat.getColor(card.context, R.color.white))
            seenBtn.visibility = View.VISIBLE
            seenBtn.text = item.seenBtnText
            // A seen notice shows a gray, disabled button. Its listener is still set, but a
            // disabled button does not deliver clicks.
            seenBtn.setBackgroundTintRes(if (item.isSeen) R.color.gray else R.color.teal_green)
            seenBtn.setOnClickListener { onItemMarkAsSeenListener(item.documentReferenceId) }
            seenBtn.isEnabled = !item.isSeen
        }

        itemView.setOnClickListener {
            onItemClickListener(item.documentReferenceId, item.id)
        }
    }

    /**
     * Clearing the listeners drops the lambdas that hold the bound item and the three callbacks.
     */
    override fun onDestroy() {
        created.text = null
        senderInitials.text = null
        sender.text = null
        title.text = null
        showMore.text = null
        seenCount.setOnClickListener(null)
        seenCount.text = null
        seenBtn.text = null
        seenBtn.setOnClickListener(null)
        itemView.setOnClickListener(null)
    }

}
