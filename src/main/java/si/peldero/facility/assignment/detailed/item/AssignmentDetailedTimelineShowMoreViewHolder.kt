/*
 * Binds a show-more item to a row's label and arrow icon, and hands each tap to the supplied
 * callback with the bound item. onDestroy clears both views and the click listener.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

internal class AssignmentDetailedTimelineShowMoreViewHolder(
    view: View,
    private val onToggleTimelineListener: ((AssignmentDetailedTimelineShowMoreItem) -> Unit)
) : FlexListAdapter.ViewHolder<AssignmentDetailedTimelineShowMoreItem>(view) {
    init {
        // The layout is required to contain the more/less container
        val rootView: View = view.findViewById(R.id.item_assignment_timeline_more_less)
    }

    private val timelineTextItem: TextView = view.findViewById(R.id.timeline_item_more_less_text)
    private val timelineIconItem: ImageView = view.findViewById(R.id.timeline_item_more_less_icon)

    override fun onBind(
        position: Int,
        item: AssignmentDetailedTimelineShowMoreItem,
        payloads: List<Any>
    ) {
        // A null or zero resource id clears the icon instead of passing an invalid id to
        // setImageResource.
        item.getImageResId()
            .let { if (it != null && it != 0) timelineIconItem.setImageResource(it) else timelineIconItem.setImageDrawable(null) }
        timelineTextItem.setText(item.getTitleText())
        // The listener is set on every bind, so each tap reports the item currently shown rather
        // than one from an earlier bind.
        itemView.setOnClickListener {
            onToggleTimelineListener(item)
        }
    }

    override fun onDestroy() {
        timelineIconItem.setImageDrawable(null)
        timelineTextItem.setText(null)
        itemView.setOnClickListener(null)
    }
}
