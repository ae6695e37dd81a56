/*
 * Keeps the presenter's events mapping, keyed by event id, in step with an event subscription, and
 * applies each change on the events dispatcher.
 */
package si.peldero.network

import io.reactivex.functions.Consumer
import si.peldero.common.models.Event
import si.peldero.common.utils.launchOn
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObject

internal class EventSubscriptionConsumer(private val presenter: AssignmentDetailsPresenter) : Consumer<ChangedObject<Event>> {
    override fun accept(changedDocument: ChangedObject<Event>) {
        presenter.eventsObservableDispatcher.launchOn {
            // A change that carries no object is dropped.
            val event = changedDocument.changedObject ?: return@launchOn
            when (changedDocument.changeType) {
                // Added and updated both overwrite by id, so a repeated add replaces the earlier
                // event.
                ChangeType.ITEM_ADDED -> {
                    presenter.eventsMapping[event.id] = event
                }
                ChangeType.ITEM_UPDATED -> {
                    presenter.eventsMapping[event.id] = event
                }
                ChangeType.ITEM_REMOVED -> {
                    presenter.eventsMapping.remove(event.id)
                }
                else -> {}
            }
        }
    }
}
