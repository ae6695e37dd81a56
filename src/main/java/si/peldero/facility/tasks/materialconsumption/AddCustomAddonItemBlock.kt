package si.peldero.facility.tasks.materialconsumption

import si.peldero.common.models.common.AddonType
import si.peldero.facility.consumption.addedit.AddonDataItem

/**
 * Adds a custom addon built from the given fields, synced to the saved list, then closes the
 * custom tag editor on the new-addon row.
 */
suspend fun EditAssignmentConsumptionAdapter.addCustomAddonItemBlock(
    addonType: AddonType,
    itemTag: String,
    quantity: Int,
    title: String
) {
    addItem(
        recalculateConsumptions = false,
        produceNewItem = {
            AddonDataItem.newCustomItem(
                addonType = addonType,
                itemTag = itemTag,
                quantity = quantity,
                title = title,
                selectableBgResourceId = selectableBgResId,
                clickListener = onItemClickListener
            )
                .apply { syncItemToSavedList(this) }
        }
    )

    // Close the "add custom tag" editor on the new-addon row
    updateItem(
        selector = { it is NewAddonDataItem },
        recalculateConsumptions = false,
        update = { item ->
            item.apply { (this as NewAddonDataItem).addCustomTagOpened = false }
        }
    )

    // Both edits skip consumption recalculation, so the adapter is notified once, after both are
    // applied.
    notifyDataChanged()
}
