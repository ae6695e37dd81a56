/*
 * Shows a timeline card whose entries are listed by an inner RecyclerView, with a see-more /
 * see-less toggle. When state is COLLAPSED only the first three entries are shown; otherwise all
 * of them are. A tap on the toggle does not change state itself. It only calls the listener's
 * expandTimeline or collapseTimeline, so the owner must update state and rebind before the view
 * changes.
 */
package si.peldero.facility.lofo.details.items

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import si.peldero.common.models.common.TimelineItem
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R

class LofoDetailsTimelineItem(
    private val timelineListItem: List<TimelineItem>,
    private val languageId: String,
    private val listener: LofoTimelineMoreLessItem.Listener,
    var state: LofoTimelineMoreLessItem.State = LofoTimelineMoreLessItem.State.COLLAPSED,
) : AbstractItem<LofoDetailsTimelineItem.ViewHolder>() {

    override fun getViewHolder(v: View): ViewHolder = ViewHolder(v)

    /**
     * Returns the same instance so the identifier can be set in a call chain at construction.
     */
    fun withIdentifier(identifier: Long): LofoDetailsTimelineItem {
        this.identifier = identifier
        return this
    }

    override val layoutRes: Int
        get() = R.layout.item_lofo_timeline

    override val type: Int
        get() = R.id.fast_adapter_lofo_timeline_item

    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoDetailsTimelineItem>(view) {

        private val title: TextView = view.findViewById(R.id.item_card_header_title)
        private val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        private val timelineHolder: View = view.findViewById(R.id.timelineHolder)
        private val timelineTextItem: TextView = view.findViewById(R.id.timelineTextItem)
        private val timelineIconItem: ImageView = view.findViewById(R.id.timelineIconItem)

        @SuppressLint("SetTextI18n")
        override fun bindView(item: LofoDetailsTimelineItem, payloads: List<Any>) {
            val context = itemView.context
            // Collapsed with 5 entries gives 3. With 2 entries, take(3) simply gives both.
            val timelineList =
                if (item.state == LofoTimelineMoreLessItem.State.COLLAPSED) item.timelineListItem.take(
                    3,
                ) else item.timelineListItem
            val adapter = TimelineListAdapter(
                timelineList,
                item.languageId,
            )

            title.text = TranslationUtil.getString(context, R.string.timeline)

            // A fresh layout manager and adapter are set on every bind, so the inner list always
            // reflects the current entries and state.
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter

            timelineIconItem.setImageResource(if (item.state == LofoTimelineMoreLessItem.State.COLLAPSED) R.drawable.ic_arrow_down_simple else R.drawable.ic_arrow_up_simple)
            timelineTextItem.text = TranslationUtil.getString(
                context,
                if (item.state == LofoTimelineMoreLessItem.State.COLLAPSED) R.string.see_more else R.string.see_less,
            )

            // The item's state is read when the tap happens, not when the listener was set.
            timelineHolder.setOnClickListener {
                if (item.state == LofoTimelineMoreLessItem.State.COLLAPSED) {
                    item.listener.expandTimeline()
                } else {
                    item.listener.collapseTimeline()
                }
            }
        }

        /**
         * Clears the toggle's icon and text so a recycled view shows neither until its next bind.
         */
        override fun unbindView(item: LofoDetailsTimelineItem) {
            timelineIconItem.setImageDrawable(null)
            timelineTextItem.text = null
            timelineHolder.outlineProvider = null
            itemView.setOnClickListener(null)
        }
    }
}
