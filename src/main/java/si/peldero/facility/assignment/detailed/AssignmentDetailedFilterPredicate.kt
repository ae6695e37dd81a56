/*
 * Filters the detailed assignment list: on-hold items are dropped without an onHoldDateText,
 * reservation items without a guestText, and consumption edit items are kept only while editing
 * consumption is enabled.
 */
package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionEditItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedOnHoldItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedReservationsItem
import si.peldero.facility.common.list.AbstractSortableItem

internal object AssignmentDetailedFilterPredicate : (AbstractSortableItem<*>) -> Boolean {

    override fun invoke(di: AbstractSortableItem<*>): Boolean {
        if (di is AssignmentDetailedOnHoldItem) {
            if (di.onHoldDateText == null) {
                return false
            }
        } else if (di is AssignmentDetailedReservationsItem) {
            if (di.guestText == null) {
                return false
            }
        } else if (di is AssignmentDetailedConsumptionEditItem) {
            return di.editConsumptionEnabled
        }

        // Every other item type, and each on-hold or reservation item with its text set, is kept.
        return true
    }

}
