/*
 * Shows one timeline entry's text in a single TextView and clears it in onDestroy.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

internal class AssignmentDetailedTimelineViewHolder(
    view: View
) : FlexListAdapter.ViewHolder<AssignmentDetailedTimelineItem>(view) {
    private val timeline: TextView = view.findViewById(R.id.item_assignment_timeline)

    override fun onBind(position: Int, item: AssignmentDetailedTimelineItem, payloads: List<Any>) {
        // The span is built in the item's updateItem, so binding only sets it.
        timeline.setText(item.getTimelineText())
    }

    override fun onDestroy() {
        timeline.setText(null)
    }
}
