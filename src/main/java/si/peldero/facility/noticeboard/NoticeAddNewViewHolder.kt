/*
 * View holder for the "add new" row. It shows the item's title and runs the constructor callback
 * on any click of the row. onDestroy clears both the text and the listener, so the recycled view
 * keeps neither.
 */
package si.peldero.facility.noticeboard

import android.view.View
import android.widget.TextView

import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

/**
 * View holder for add new note meta info.
 */
class NoticeAddNewViewHolder(
    view: View,
    private val onItemClickListener: () -> Unit
) : FlexListAdapter.ViewHolder<NoticeAddNewDataItem>(view) {

    private val title: TextView = view.findViewById(R.id.messages_add_new_item_title)

    override fun onBind(position: Int, item: NoticeAddNewDataItem, payloads: List<Any>) {
        title.text = item.title
        // The listener is set again on each bind. The callback receives no item or position.
        itemView.setOnClickListener { onItemClickListener() }
    }

    override fun onDestroy() {
        title.text = null
        itemView.setOnClickListener(null)
    }
}
