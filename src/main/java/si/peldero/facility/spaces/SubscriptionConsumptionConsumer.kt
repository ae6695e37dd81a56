/*
 * Applies one space consumption change to the presenter's consumptionMap and reports the affected
 * Space to the view. The map is updated first. Then the Space found by the consumption's spaceId
 * gets all cached consumption values and is wrapped as an ITEM_UPDATED reference. The work runs in
 * a block launched on presenter.observableDispatcher, and the list, which holds at most one entry,
 * is passed to mvpView.batchSpaceChanges inside withMainContext.
 */
package si.peldero.facility.spaces

import io.reactivex.functions.Consumer
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

/**
 * RxJava consumer for space consumption change events. Updates
 * [consumptionMap] and emits the affected Spaces, with refreshed
 * `localeConsumptions`, onto the view via `batchSpaceChanges`.
 */
class SubscriptionConsumptionConsumer(private val presenter: AbstractSpacesPresenter<*>) :
    Consumer<ChangedObjectReference<SpaceConsumption>> {
    override fun accept(changedObjectReference: ChangedObjectReference<SpaceConsumption>) {
        presenter.observableDispatcher.launchOn {
            val listChangedObjectReferenceList =
                arrayListOf<ChangedObjectReference<Space>>()
            when (changedObjectReference.changeType) {
                // ADDED and UPDATED are handled the same way. The put by documentReferenceId
                // replaces any earlier entry, so a repeated add acts as an update.
                ChangeType.ITEM_ADDED -> {
                    val changedObject = changedObjectReference.changedObject
                    if (changedObject != null) {
                        presenter.consumptionMap[changedObject.documentReferenceId] =
                            changedObject
                        // A consumption whose spaceId is not in spaceMap is still cached but
                        // produces no view update.
                        val space = presenter.spaceMap[changedObject.spaceId]
                        if (space != null) {
                            // Receives the values of the whole map, not only this space's
                            // consumptions.
                            space.setLocaleConsumptions(presenter.consumptionMap.values)
                            listChangedObjectReferenceList.add(
                                ChangedObjectReference(
                                    space.documentReferenceId,
                                    ChangeType.ITEM_UPDATED,
                                    space,
                                    null,
                                ),
                            )
                        }
                    }
                }

                ChangeType.ITEM_UPDATED -> {
                    val changedObject = changedObjectReference.changedObject
                    if (changedObject != null) {
                        presenter.consumptionMap[changedObject.documentReferenceId] =
                            changedObject
                        // If an update changes spaceId, only the new space is refreshed and
                        // queued.
                        val space = presenter.spaceMap[changedObject.spaceId]
                        if (space != null) {
                            space.setLocaleConsumptions(presenter.consumptionMap.values)
                            listChangedObjectReferenceList.add(
                                ChangedObjectReference(
                                    space.documentReferenceId,
                                    ChangeType.ITEM_UPDATED,
                                    space,
                                    null,
                                ),
                            )
                        }
                    }
                }

                ChangeType.ITEM_REMOVED -> {
                    // Keyed by the reference's documentReferenceId, so removal does not need
                    // changedObject. An unknown id leaves the list empty.
                    val removeSpaceConsumption =
                        presenter.consumptionMap.remove(changedObjectReference.documentReferenceId)
                    if (removeSpaceConsumption != null) {
                        val space = presenter.spaceMap[removeSpaceConsumption.spaceId]
                        if (space != null) {
                            // Called after the remove, so the removed consumption is no longer
                            // among the values.
                            space.setLocaleConsumptions(presenter.consumptionMap.values)
                            listChangedObjectReferenceList.add(
                                ChangedObjectReference(
                                    space.documentReferenceId,
                                    ChangeType.ITEM_UPDATED,
                                    space,
                                    null,
                                ),
                            )
                        }
                    }
                }

                else -> {}
            }
            // Runs even when the list is empty, and is skipped when mvpView is null.
            withMainContext {
                presenter.mvpView?.batchSpaceChanges(listChangedObjectReferenceList)
            }
        }
    }
}
