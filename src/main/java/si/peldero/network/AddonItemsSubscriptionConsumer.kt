/*
 * Applies addon item updates from a subscription to the presenter's state and view, on the
 * presenter's observable dispatcher. An updated item is upserted by id into the shared addon item
 * list. Then each consumption in the assignment consumption mapping whose addon items reference it
 * by addonId is rebuilt into a model and pushed through AssignmentConsumptionUpdate on the main
 * context.
 */
package si.peldero.network

import io.reactivex.functions.Consumer
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.common.DataChanges
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObject

internal class AddonItemsSubscriptionConsumer(private val presenter: AssignmentDetailsPresenter) : Consumer<ChangedObject<ConsumptionAddonItem>> {
    override fun accept(changedDocument: ChangedObject<ConsumptionAddonItem>) {
        presenter.observableDispatcher.launchOn {
            // Only updates are handled; added and removed addon items are ignored here.
            if (changedDocument.changeType != ChangeType.ITEM_UPDATED) {
                return@launchOn
            }
            val item = changedDocument.changedObject!!
            // Upserts by id: an index of -1 means the item is new and is appended, otherwise it
            // replaces the stored entry.
            val itemIndex = presenter.consumptionAddonAddonItems.indexOfFirst { it.id == item.id }
            if (itemIndex < 0) {
                presenter.consumptionAddonAddonItems.add(item)
            } else {
                presenter.consumptionAddonAddonItems[itemIndex] = item
            }
            // Refresh every consumption that references the changed addon item
            presenter.assignmentConsumptionMapping.values.forEach { consumption ->
                if (consumption.addonItems.any { it.addonId == item.id }) {
                    // The model is built after the upsert, so it sees the new version of the item.
                    val model = AssignmentConsumption.Model.newItem(consumption, presenter.consumptionAddonAddonItems, presenter.sharedPreferences.getLanguageId())
                    val changes = DataChanges()
                    changes.withChange(AssignmentConsumption.CHANGE_ADDON_ITEMS)
                    withMainContext {
                        AssignmentConsumptionUpdate(model, changes, presenter, item).invoke()
                    }
                }
            }
        }
    }
}
