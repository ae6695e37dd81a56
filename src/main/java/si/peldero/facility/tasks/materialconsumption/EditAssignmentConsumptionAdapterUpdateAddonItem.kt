package si.peldero.facility.tasks.materialconsumption

internal suspend fun EditAssignmentConsumptionAdapter.updateAddonItem(customTag: String?, addonItemId: Long?, quantity: Int) {
    // A null argument matches items whose field is also null; either the tag or the id matching is
    // enough.
    updateItem({ it is AddonDataItem && (it.customTag == customTag || it.addonItemId == addonItemId) }) { listPosition ->
        val item = getItem(listPosition) as AddonDataItem
        quantity != item.quantity // do not update if quantity is unchanged
    }
}
