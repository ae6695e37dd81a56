package si.peldero.facility.assignment.detailed

import si.peldero.facility.assignment.detailed.item.AssignmentDetailedHeaderItem
import si.peldero.facility.common.list.AbstractSortableItem

internal class HeaderUpdateCoroutine(private val outer: UpdateAssignmentInner, private val dataList: List<AbstractSortableItem<*>>?) {

    fun run(item: AbstractSortableItem<*>): AssignmentDetailedHeaderItem {
        // A header item is passed to updateItem. Any other item, or a null result, falls back to
        // newItem with the same inputs plus the extra arguments 3 and 0.
        return (item as? AssignmentDetailedHeaderItem)?.updateItem(
            outer.context,
            outer.assignment,
            outer.space,
            outer.consumptionModel,
            outer.users,
            outer.outer.getSharedPreferences(),
            outer.outer.languageId
        ) ?: AssignmentDetailedHeaderItem.newItem(
            outer.context,
            outer.assignment,
            outer.space,
            outer.consumptionModel,
            outer.users,
            outer.outer.getSharedPreferences(),
            outer.outer.languageId,
            3,
            0
        )
    }

}
