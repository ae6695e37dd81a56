package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedTimelineShowMoreItem
import si.peldero.facility.common.list.AbstractSortableItem

internal class ToggleTimelineItemCoroutine(private val outer: ToggleTimelineCoroutine) {

    fun run(item: AbstractSortableItem<*>): AssignmentDetailedTimelineShowMoreItem {

        // Any other item type, or a null toggle result, yields a new show-more item built with
        // false.
        return (item as? AssignmentDetailedTimelineShowMoreItem)?.toggleItem(outer.context)
            ?: AssignmentDetailedTimelineShowMoreItem.newItem(outer.context, false, 16, 20)
    }
}
