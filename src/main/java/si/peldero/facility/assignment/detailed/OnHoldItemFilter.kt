package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedOnHoldItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Matches by type alone, so every on-hold item in the list matches.
 */
internal object OnHoldItemFilter : (AbstractSortableItem<Int>) -> Boolean {

    override fun invoke(dataItem: AbstractSortableItem<Int>): Boolean {

        return dataItem is AssignmentDetailedOnHoldItem
    }
}
