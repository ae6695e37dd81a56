package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedHeaderItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Matches by type alone, so every header item in the list matches.
 */
internal object HeaderItemFilter : (AbstractSortableItem<Int>) -> Boolean {

    override fun invoke(dataItem: AbstractSortableItem<Int>): Boolean {

        return dataItem is AssignmentDetailedHeaderItem
    }
}
