package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedReservationsItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * A matcher that matches a reservations item.
 */
internal object UpdateReservationsMatch : (AbstractSortableItem<Int>) -> Boolean {
    override fun invoke(dataItem: AbstractSortableItem<Int>): Boolean {
        // Matches every reservations item regardless of content; headers and documents never
        // match.
        return dataItem is AssignmentDetailedReservationsItem
    }
}
