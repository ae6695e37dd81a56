/*
 * Keeps the presenter's consumption list in step with a subscription stream and refreshes the
 * shown space when a change concerns it. Each event runs on the presenter's observableDispatcher.
 * It changes presenter.consumptions and pushes that list into presenter.space. It drops the
 * DECLINED_MINIBAR_REFILL attribute once a minibar consumption exists for the space. It then sends
 * the view, on the main context, the differences from a snapshot taken before the change.
 */
package si.peldero.facility.spaces.details

import io.reactivex.functions.Consumer

import si.peldero.common.models.Attributes
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.common.AddonType
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.updateItemIf
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObject

/**
 * Handles consumption subscription.
 * @param presenter space details presenter.
 */
internal class SubscriptionConsumptionsConsumer(private val presenter: SpaceDetailsPresenter): Consumer<ChangedObject<SpaceConsumption>> {

    /**
     * A null change, or one without a changed object, ends the launched block with no effect.
     */
    override fun accept(change: ChangedObject<SpaceConsumption>?) {
        presenter.observableDispatcher.launchOn {
            // Gets the changed consumption.
            val changedObject = change?.changedObject ?: return@launchOn
            // While presenter.space is null, the event is dropped entirely, so consumptions are
            // not updated either.
            presenter.space?.let { localeSpace ->

                val spaceCopy = localeSpace.copyDataModel()

                when(change.changeType) {

                    ChangeType.ITEM_ADDED -> {

                        // The consumption is added to the shared list whatever its space; only the
                        // space update below is gated.
                        presenter.consumptions.add(changedObject)

                        // This branch tests against presenter.spaceId, while the update and
                        // removal branches test localeSpace.id.
                        if (changedObject.spaceId == presenter.spaceId) {
                            localeSpace.setLocaleConsumptions(presenter.consumptions)

                            val spaceAttributes: MutableList<String> = localeSpace.attributes?.toMutableList() ?: mutableListOf()

                            // For example, with a MINIBAR consumption for this space and
                            // attributes [A, DECLINED_MINIBAR_REFILL], the attributes become [A].
                            // Without such a consumption, the attributes are left untouched.
                            if(presenter.consumptions.any { it.addonId == AddonType.MINIBAR.id && it.spaceId == presenter.spaceId} && spaceAttributes.contains(Attributes.DECLINED_MINIBAR_REFILL)) {
                                spaceAttributes.remove(Attributes.DECLINED_MINIBAR_REFILL)
                                localeSpace.attributes = spaceAttributes
                            }

                            // If mvpView is null, nothing is shown, but the space and consumptions
                            // stay changed.
                            withMainContext {
                                presenter.mvpView?.updateSpace(localeSpace, localeSpace.dataChanges(spaceCopy))
                            }
                        }

                    }

                    ChangeType.ITEM_UPDATED -> {

                        // The stored consumption whose id equals the incoming one is replaced by
                        // the new data.
                        presenter.consumptions.updateItemIf(changedObject) { item, newItem -> item.id == newItem.id }

                        if (localeSpace.id == changedObject.spaceId) {

                            localeSpace.setLocaleConsumptions(presenter.consumptions)

                            val spaceAttributes: MutableList<String> = localeSpace.attributes?.toMutableList() ?: mutableListOf()

                            if(presenter.consumptions.any { it.addonId == AddonType.MINIBAR.id && it.spaceId == presenter.spaceId} && spaceAttributes.contains(Attributes.DECLINED_MINIBAR_REFILL)) {
                                spaceAttributes.remove(Attributes.DECLINED_MINIBAR_REFILL)
                                localeSpace.attributes = spaceAttributes
                            }

                            withMainContext {
                                presenter.mvpView?.updateSpace(localeSpace, localeSpace.dataChanges(spaceCopy))
                            }
                        }

                    }

                    ChangeType.ITEM_REMOVED -> {

                        // Removal relies on SpaceConsumption equality; if no equal item is
                        // present, the list stays unchanged.
                        presenter.consumptions.remove(changedObject)

                        if (localeSpace.id == changedObject.spaceId) {

                            localeSpace.setLocaleConsumptions(presenter.consumptions)

                            val spaceAttributes: MutableList<String> = localeSpace.attributes?.toMutableList() ?: mutableListOf()

                            // The same minibar rule runs after a removal, since another minibar
                            // consumption for the space may remain.
                            if(presenter.consumptions.any { it.addonId == AddonType.MINIBAR.id && it.spaceId == presenter.spaceId} && spaceAttributes.contains(Attributes.DECLINED_MINIBAR_REFILL)) {
                                spaceAttributes.remove(Attributes.DECLINED_MINIBAR_REFILL)
                                localeSpace.attributes = spaceAttributes
                            }

                            withMainContext {
                                presenter.mvpView?.updateSpace(localeSpace, localeSpace.dataChanges(spaceCopy))
                            }
                        }

                    }

                }
            }

        }
    }
}
