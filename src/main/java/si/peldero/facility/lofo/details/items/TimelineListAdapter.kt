/*
 * Shows a fixed list of timeline entries in a RecyclerView, with one row for each entry.
 * onCreateViewHolder inflates the row layout, and ViewHolder keeps its text view. onBindViewHolder
 * then fills that view with the entry's full creation time and its messages in the language given
 * at construction.
 */
package si.peldero.facility.lofo.details.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import si.peldero.common.models.common.TimelineItem
import si.peldero.common.utils.toHTMLSpan
import si.peldero.facility.R
import si.peldero.facility.util.formatDateTimeFull

class TimelineListAdapter(
    private val timelineItems: List<TimelineItem>,
    private val languageId: String
    ): RecyclerView.Adapter<TimelineListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.text_timeline_item)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val timelineItem = timelineItems[position]
        val context = viewHolder.itemView.context
        // The time and the messages are joined with an HTML line break. The whole string goes
        // through toHTMLSpan so the break renders as a new line instead of showing as literal
        // text.
        viewHolder.text.text = "${timelineItem.created.formatDateTimeFull(context)}:<br>${timelineItem.getMessages(languageId)}".toHTMLSpan()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_lofo_timeline_row, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return timelineItems.size
    }
}
