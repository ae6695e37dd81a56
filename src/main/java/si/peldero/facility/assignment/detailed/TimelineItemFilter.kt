package si.peldero.facility.assignment.detailed

import si.peldero.common.models.common.TimelineItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedTimelineItem
import si.peldero.facility.common.list.AbstractSortableItem

internal class TimelineItemFilter(private val timelineItem: TimelineItem) :
    (AbstractSortableItem<Int>) -> Boolean {

    override fun invoke(dataItem: AbstractSortableItem<Int>): Boolean {

        // Both type and id must match; another item type with the same id is never selected.
        return dataItem is AssignmentDetailedTimelineItem && dataItem.id == timelineItem.id
    }
}
