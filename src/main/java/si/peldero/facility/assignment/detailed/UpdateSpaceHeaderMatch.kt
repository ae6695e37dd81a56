package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedHeaderItem
import si.peldero.facility.common.list.AbstractSortableItem

/**
 * A matcher that matches a header item.
 */
internal object UpdateSpaceHeaderMatch : (AbstractSortableItem<Int>) -> Boolean {
    override fun invoke(dataItem: AbstractSortableItem<Int>): Boolean {
        // Matches every header item regardless of its content; no other item type matches.
        return dataItem is AssignmentDetailedHeaderItem
    }
}
