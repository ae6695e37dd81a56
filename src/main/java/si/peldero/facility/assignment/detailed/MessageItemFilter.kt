package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedMessageItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Matches by type alone, so every message item in the list matches.
 */
internal object MessageItemFilter : (AbstractSortableItem<Int>) -> Boolean {

    override fun invoke(dataItem: AbstractSortableItem<Int>): Boolean {

        return dataItem is AssignmentDetailedMessageItem
    }
}
