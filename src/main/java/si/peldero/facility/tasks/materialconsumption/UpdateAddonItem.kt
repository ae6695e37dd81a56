package si.peldero.facility.tasks.materialconsumption

import si.peldero.facility.consumption.addedit.AddonDataItem

/**
 * Sets the quantity of the matching addon item, hides its numbers
 * and syncs it to the saved list.
 * */
internal suspend fun EditAssignmentConsumptionAdapter.updateAddonItem(
    customTag: Any?,
    addonItemId: Long?,
    quantity: Double,
) {
    // Quantity is set and numbers hidden before syncItemToSavedList, so the saved copy carries
    // both changes. When customTag and addonItemId are both null, nothing matches.
    updateItem(
        // Matches by custom tag, or by addon item id when the item has no custom tag
        identifierFilter = {
            it is AddonDataItem && ((it.customTag != null && it.customTag == customTag)
                    || (it.customTag == null && addonItemId != null && it.addonItemId == addonItemId))
        },
        block = {
            val addonItem = it as AddonDataItem
            addonItem.quantity = quantity

            addonItem.areNumbersShown = false

            syncItemToSavedList(addonItem)

            it
        }
    )
}
