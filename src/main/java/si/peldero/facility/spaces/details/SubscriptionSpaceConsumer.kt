/*
 * Applies live updates of the space shown in the details screen. Only ITEM_UPDATED events whose
 * snapshot id equals presenter.spaceId pass the filter. The presenter's consumptions and the
 * snapshot's document reference are attached to the new space. It is then diffed against the
 * previous presenter.space, stored, and sent to the view on the main context.
 */
package si.peldero.facility.spaces.details

import io.reactivex.functions.Consumer

import si.peldero.common.models.Space
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObject

/**
 * Consumer that handles space updates.
 * @param presenter space details presenter.
 */
internal class SubscriptionSpaceConsumer(private val presenter: SpaceDetailsPresenter) : Consumer<ChangedObject<Space>> {

    override fun accept(change: ChangedObject<Space>) {

        // Checks if space ids match and change type.
        if (change.documentSnapshot?.get(Space::id.name) != presenter.spaceId || change.changeType != ChangeType.ITEM_UPDATED)
            return

        presenter.observableDispatcher.launchOn {
            // Get the changed space
            val changedSpace = change.changedObject!!

            changedSpace.setLocaleConsumptions(presenter.consumptions)
            changedSpace.documentReference = change.documentSnapshot!!.reference

            // The diff must come before presenter.space is replaced, or it would compare the new
            // state with itself.
            val changes = changedSpace.dataChanges(presenter.space)

            presenter.space = changedSpace.copyDataModel()

            withMainContext {
                presenter.mvpView?.updateSpace(changedSpace, changes)
            }
        }

    }

}
