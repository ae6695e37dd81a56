package si.peldero.facility.tasks.materialconsumption

import android.os.Bundle
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.common.AddonType
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.consumption.addedit.AddonDataItem

/**
 * Initializes the items of one addon type with DataItems representing:
 * any user-created items (and their quantities) not linked to master data;
 * any master data items (and their quantities) linked to consumption.
 * Syncs those items to the adapter's saved list.
 * Adds the master data items in the same order as they appear on the master data list, and above them the user-created items (if any).
 */
internal class InitAddonItems(
    private val adapter: EditAssignmentConsumptionAdapter,
    private val savedInstanceState: Bundle?,
    private val assignmentConsumption: AssignmentConsumption,
    private val addonType: AddonType,
    private val consumptionAddonItems: List<ConsumptionAddonItem>
) {
    suspend fun run() {
        // Cleared first so a repeated run does not keep entries from an earlier build.
        adapter.initialSelection.clear()
        adapter.selectedDataItems.clear()
        // Rows come in this order: the new-item row, the consumption's custom items, the remaining
        // saved custom items, then the master data items in list order.
        adapter.initItems(itemsInitializer = {
            val savedItems = savedInstanceState?.getParcelableArrayList<EditAssignmentConsumptionAdapter.SavedDataItem>(
                "extra_selected_assignment_consumption_items"
            )
            val savedAddonItems =
                savedItems?.filterIsInstance<EditAssignmentConsumptionAdapter.SavedDataItem.AddonItem>()
            val savedCustomItems =
                savedItems?.filterIsInstance<EditAssignmentConsumptionAdapter.SavedDataItem.CustomItem>()
                    ?: emptyList()
            // Saved custom items not matched by a custom item of the consumption
            val remainingCustomItems = ArrayList(savedCustomItems)

            val items = mutableListOf<FlexListAdapter.DataItem>()

            items.add(
                NewAddonDataItem(
                    onAddCustomItemListener = adapter.onAddCustomItemListener,
                    onOpenCustomItemListener = adapter.onOpenCustomItemListener,
                    onCloseCustomItemListener = adapter.onCloseCustomItemListener
                )
            )

            items.addAll(ArrayList<AddonDataItem>().apply {
                for (customAddonItem in assignmentConsumption.customAddonItems.values) {
                    val item = AddonDataItem.newCustomItem(
                        addonType,
                        customAddonItem.addon_tag,
                        customAddonItem.quantity,
                        customAddonItem.title,
                        adapter.selectableBgResId,
                        adapter.onItemClickListener
                    )
                    // After a restore, the initial selection is synced before the saved quantity
                    // replaces item.quantity, so it sees the consumption's quantity while the list
                    // shows the restored one.
                    if (savedInstanceState != null) {
                        adapter.syncInitialSelection(item)
                        // A saved custom item matches by its id against the item's custom tag;
                        // only the first match is used.
                        val savedItem = savedCustomItems.firstOrNull { it.id == item.customTag }
                        if (savedItem != null) {
                            // Matched saved items are dropped here, so the loop below recreates
                            // only saved custom items that have no counterpart in the consumption.
                            remainingCustomItems.remove(savedItem)
                        }
                        // The saved quantity wins; without a saved match the consumption's
                        // quantity is kept.
                        item.quantity = savedItem?.quantity ?: item.quantity
                        adapter.syncItemToSavedList(item)

                    } else {
                        adapter.syncItemToSavedList(item, true)
                    }
                    add(item)
                }
            })

            items.addAll(ArrayList<AddonDataItem>().apply {
                // These items have no consumption counterpart, so no initial selection is synced
                // for them.
                for (savedCustomItem in remainingCustomItems) {
                    val item = AddonDataItem.newCustomItem(
                        addonType,
                        savedCustomItem.id,
                        savedCustomItem.quantity,
                        savedCustomItem.title,
                        adapter.selectableBgResId,
                        adapter.onItemClickListener
                    )
                    if (savedInstanceState != null) {
                        adapter.syncItemToSavedList(item)
                    } else {
                        adapter.syncItemToSavedList(item, true)
                    }
                    add(item)
                }
            })

            items.addAll(ArrayList<AddonDataItem>().apply {
                for (consumptionAddonItem in consumptionAddonItems) {
                    // A master data item absent from the consumption starts with quantity 0.
                    val quantity = assignmentConsumption.addonItems.firstOrNull {
                        it.addonId == consumptionAddonItem.id
                    }?.quantity ?: 0
                    val item = AddonDataItem.newItem(
                        addonType,
                        consumptionAddonItem,
                        quantity,
                        adapter.languageId,
                        adapter.selectableBgResId,
                        adapter.onItemClickListener
                    )
                    // Same order as for custom items: initial selection first, then the saved
                    // quantity by addon item id.
                    if (savedInstanceState != null) {
                        adapter.syncInitialSelection(item)
                        item.quantity =
                            savedAddonItems?.firstOrNull { it.id == item.addonItemId }?.quantity
                                ?: item.quantity
                        adapter.syncItemToSavedList(item)
                    } else {
                        adapter.syncItemToSavedList(item, true)
                    }
                    add(item)
                }
            })

            items
        })
    }
}
