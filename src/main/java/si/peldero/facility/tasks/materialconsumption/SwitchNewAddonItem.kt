package si.peldero.facility.tasks.materialconsumption

internal suspend fun EditAssignmentConsumptionAdapter.switchNewAddonItem(isAddCustomTagOpened: Boolean) {
    // Matches by type, so every NewAddonDataItem gets the flag.
    updateItem(
        identifierFilter = { it is NewAddonDataItem },
        block = {
            (it as NewAddonDataItem).addCustomTagOpened = isAddCustomTagOpened
            it
        }
    )
}
