/*
 * Models one timeline entry of a detailed assignment as a sortable list item that carries the
 * entry's rendered text and its creation time. The factory builds a bare item from the entry id
 * and view type and then runs updateItem. Creation and later refreshes therefore share one path,
 * which mutates the instance in place and returns it.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import com.google.firebase.Timestamp
import si.peldero.common.models.common.TimelineItem
import si.peldero.common.utils.toHTMLSpan
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.util.formatDateTimeFull

data class AssignmentDetailedTimelineItem(
    val id: Long,
    private var timelineText: CharSequence? = null,
    private var created: Timestamp? = null,
    override val viewType: Int,
    override var sortOrder: Int? = SORT_ORDER_DEFAULT
) : AbstractSortableItem<Int>() {
    companion object {
        fun newItem(
            context: Context,
            timelineItem: TimelineItem,
            languageId: String,
            viewType: Int,
            sortOrder: Int?
        ) = AssignmentDetailedTimelineItem(timelineItem.id, viewType = viewType)
            .updateItem(context, timelineItem, languageId, sortOrder)
    }

    fun getTimelineText() = timelineText
    fun getCreated() = created

    /**
     * Omitted sortOrder keeps the item's current position, so a refresh only changes the text and
     * time unless a new order is given.
     */
    fun updateItem(
        context: Context,
        timelineItem: TimelineItem,
        languageId: String,
        sortOrder: Int? = this.sortOrder
    ): AssignmentDetailedTimelineItem {
        // The text is the fully formatted creation time, an HTML line break, then the entry's
        // messages for languageId, all turned into a span.
        timelineText = "${timelineItem.created.formatDateTimeFull(context)}:<br>${
            timelineItem.getMessages(languageId)
        }".toHTMLSpan()
        created = timelineItem.created
        this.sortOrder = sortOrder

        return this
    }

    override fun getSearchValues(): List<String> = listOf()
    override fun copyData(): AssignmentDetailedTimelineItem = copy()
}
