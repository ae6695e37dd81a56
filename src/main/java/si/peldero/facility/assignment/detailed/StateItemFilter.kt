package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedStateItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Matches by type alone, so every state item in the list matches.
 */
internal object StateItemFilter : (AbstractSortableItem<Int>) -> Boolean {

    override fun invoke(dataItem: AbstractSortableItem<Int>): Boolean {

        return dataItem is AssignmentDetailedStateItem
    }
}
