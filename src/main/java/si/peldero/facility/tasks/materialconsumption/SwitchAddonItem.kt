package si.peldero.facility.tasks.materialconsumption

import si.peldero.facility.consumption.addedit.AddonDataItem

/**
 * Sets numbers shown for the addon.
 * Hides other shown numbers.
 *
 * @param identifier addon identifier to be set to shown
 * @param areNumbersShown if the addon view is going to be shown
 * */
internal suspend fun EditAssignmentConsumptionAdapter.switchAddonItem(
    identifier: Long,
    areNumbersShown: Boolean,
) {
    getDataList(dispatcher = dispatcher) { list ->
        list.forEach { item ->
            when {
                // Checked before the hide branch, so the target item always gets areNumbersShown
                // even if already shown. The cast assumes the item with this identifier is an
                // AddonDataItem.
                item.identifier == identifier -> {
                    updateItem(
                        item.identifier,
                        false,
                        block = {
                            (it as AddonDataItem).areNumbersShown = areNumbersShown
                            it
                        }
                    )
                }
                (item is AddonDataItem) && item.areNumbersShown -> {
                    // Hides every other addon that shows numbers, so at most one addon shows them
                    // after this.
                    updateItem(
                        item.identifier,
                        false,
                        block = {
                            (it as AddonDataItem).areNumbersShown = false
                            it
                        }
                    )
                }
            }
        }

        // Called once after the loop rather than per item.
        notifyDataChanged()
    }
}
