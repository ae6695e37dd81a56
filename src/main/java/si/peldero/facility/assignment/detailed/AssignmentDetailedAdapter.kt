package si.peldero.facility.assignment.detailed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.common.AddonType
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionEditItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedConsumptionTotalItem
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedHeaderItem
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.impl.ListHeaderItem

class AssignmentDetailedAdapter : FlexListAdapter() {

    suspend fun updateAssignmentConsumption(
        consumptionModel: AssignmentConsumption.Model?,
        context: Context,
        assignment: Assignment,
    ) {
        // Consumption and total rows are captured before any update, so the new rows can be
        // matched to them by position.
        getDataList({
            it is AssignmentDetailedConsumptionItem || it is AssignmentDetailedConsumptionTotalItem
        }, dispatcher) { keepItems ->
            setItem({ it is AssignmentDetailedHeaderItem }, false, updateFun = {
                (it as? AssignmentDetailedHeaderItem)?.updateConsumption(consumptionModel?.consumption)
            })
            // A null model or consumption falls back to MAINTENANCE_PARTS, so the section header
            // still gets a title and icon.
            val symbol = consumptionModel?.consumption?.addonType ?: AddonType.MAINTENANCE_PARTS
            // The header with headerId 0 marks the consumption section. It is created with a total
            // of 0 if missing.
            setItem({ it is ListHeaderItem && it.headerId == 0 }, false, updateFun = {
                (it as? ListHeaderItem)?.updateItem(context,
                    symbol.titleResId,
                    symbol.iconResId,
                    data = true) ?: ListHeaderItem.newItem(context,
                    symbol.titleResId,
                    symbol.iconResId,
                    data = true,
                    totalValue = 0,
                    sortingGroup = 0,
                    sortingSubGroup = 5
                )
            })
            updateDataItems(keepItems,
                getConsumptionsItems(context, consumptionModel)
            )
            setItem({ it is AssignmentDetailedConsumptionEditItem }, false, updateFun = {
                (it as? AssignmentDetailedConsumptionEditItem)?.updateItem(context,
                    assignment,
                    consumptionModel) ?: AssignmentDetailedConsumptionEditItem.newItem(context,
                    assignment,
                    consumptionModel,
                    sortingGroup = 10,
                    sortingSubGroup = 8
                )
            })
            // Notifies on the main dispatcher once, after all header, data and edit rows are set.
            notifyDataChanged(Dispatchers.Main)
        }
    }

    private suspend fun updateDataItems(
        keepItems: List<AbstractSortableItem<Int>>,
        updatedDataItems: List<AbstractSortableItem<Int>>,
        replace: Boolean = false,
    ) {
        // Pairs each new row with the kept row at the same index. When there are more new rows
        // than kept ones, getOrNull gives null and the update function gets no item, so the row
        // keeps its own identifier.
        updatedDataItems.forEachIndexed { index, updatedDataItem ->
            setItem({ it == keepItems.getOrNull(index) }, replace, updateFun = { item ->
                // Reuse the identifier of the item being replaced
                if (item != null) updatedDataItem.identifier = item.identifier
                updatedDataItem
            })
        }
    }
}
