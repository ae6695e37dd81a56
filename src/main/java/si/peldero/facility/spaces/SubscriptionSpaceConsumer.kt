/*
 * Turns a batch of space changes from a subscription into a batch of changes for the view. It
 * keeps only spaces visible for cleanupType and, when filterSpacesMy is set, only those assigned
 * to userId. It shares state with the presenter: spaceMap holds the spaces currently shown, keyed
 * by id, and reservationMap, assignmentMap and consumptionMap supply the data attached to each
 * stored copy. The work runs through presenter.observableDispatcher.launchOn, and the result goes
 * to mvpView in one batchSpaceChanges call inside withMainContext. Output changes follow the order
 * of the input changes.
 */
package si.peldero.facility.spaces

import io.reactivex.functions.Consumer

import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

import timber.log.Timber

internal class SubscriptionSpaceConsumer(
    private val presenter: AbstractSpacesPresenter<*>,
    private val filterSpacesMy: Boolean,
    private val cleanupType: SpacesType,
    private val userId: Long
) : Consumer<List<ChangedObjectReference<Space>>> {
    /**
     * The body only hands the work to launchOn, so spaceMap is updated in that block, not directly
     * in accept.
     */
    override fun accept(listChanges: List<ChangedObjectReference<Space>>) {
        presenter.observableDispatcher.launchOn {
            // This holds only the changes that actually changed spaceMap. Filtered-out input adds
            // nothing, so an empty or fully filtered batch still delivers an empty list.
            val batchChanges = mutableListOf<ChangedObjectReference<Space>>()
            for (change in listChanges) {
                Timber.i("AbstractSpacesPresenter<*> spaceBatchChangesRelay, change: ${change.changeType}, space: ${change.changedObject}")
                when (change.changeType) {
                    // An added space is ignored if its object is null, if it is not visible, or if
                    // filterSpacesMy is set and it is not assigned. An id that is already present
                    // is overwritten and still reported as ITEM_ADDED.
                    ChangeType.ITEM_ADDED -> {
                        change.changedObject?.let { space ->
                            when {
                                space.isCleanupVisibleToUser(cleanupType) ->
                                    when {
                                        filterSpacesMy ->
                                            when {
                                                space.isCleanupAssignedToUser(cleanupType, userId) -> {
                                                    // Space passes all filters, add it
                                                    val result = space.copyDataModel().apply {
                                                        setReservations(presenter.reservationMap.values)
                                                        setSpaceAssignments(presenter.assignmentMap.values)
                                                        setLocaleConsumptions(presenter.consumptionMap.values)
                                                    }
                                                    presenter.spaceMap[result.id] = result
                                                    batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_ADDED, result, change.documentSnapshot))
                                                }
                                                else -> Unit // Not assigned to current user
                                            }
                                        else -> {
                                            // Space passes all filters, add it
                                            val result = space.copyDataModel().apply {
                                                setReservations(presenter.reservationMap.values)
                                                setSpaceAssignments(presenter.assignmentMap.values)
                                                setLocaleConsumptions(presenter.consumptionMap.values)
                                            }
                                            presenter.spaceMap[result.id] = result
                                            batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_ADDED, result, change.documentSnapshot))
                                        }
                                    }
                                else -> Unit // Is not visible to the user, ignored
                            }
                        } ?: Unit // Changed object is null
                    }
                    // An update is handled in two ways, depending on whether spaceMap already
                    // holds the id. Inside the let, `it` is the previously stored copy.
                    ChangeType.ITEM_UPDATED -> {
                        change.changedObject?.let { space ->
                            presenter.spaceMap[space.id]?.let {
                                when {
                                    space.isCleanupVisibleToUser(cleanupType) ->
                                        when {
                                            filterSpacesMy ->
                                                when {
                                                    space.isCleanupAssignedToUser(cleanupType, userId) -> {
                                                        // Space passes all filters, keep it
                                                        val updatedSpace = space.copyDataModel().apply {
                                                            setReservations(presenter.reservationMap.values)
                                                            setSpaceAssignments(presenter.assignmentMap.values)
                                                            setLocaleConsumptions(presenter.consumptionMap.values)
                                                        }
                                                        presenter.spaceMap[updatedSpace.id] = updatedSpace
                                                        // Example: old id_sector 3 and new id_sector 5 give
                                                        // ITEM_REMOVED with the old copy, then ITEM_ADDED
                                                        // with the new one, so the view moves the space
                                                        // between sector columns. The same sector gives a
                                                        // single ITEM_UPDATED.
                                                        if (it.id_sector != updatedSpace.id_sector) {
                                                            // Space was previously in other sector column, move it
                                                            batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_REMOVED, it, change.documentSnapshot))
                                                            batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_ADDED, updatedSpace, change.documentSnapshot))
                                                        } else {
                                                            batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_UPDATED, updatedSpace, change.documentSnapshot))
                                                        }
                                                    }
                                                    else -> {
                                                        // Not assigned to user, remove it
                                                        presenter.spaceMap.remove(space.id)?.let { removedSpace ->
                                                            batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_REMOVED, removedSpace, change.documentSnapshot))
                                                        }
                                                    }
                                                }
                                            else -> {
                                                // Space passes all filters, keep it
                                                val updatedSpace = space.copyDataModel().apply {
                                                    setReservations(presenter.reservationMap.values)
                                                    setSpaceAssignments(presenter.assignmentMap.values)
                                                    setLocaleConsumptions(presenter.consumptionMap.values)
                                                }
                                                presenter.spaceMap[updatedSpace.id] = updatedSpace
                                                // This is the same sector check as in the assigned
                                                // branch, applied when there is no assignment
                                                // filter.
                                                if (it.id_sector != updatedSpace.id_sector) {
                                                    // Space was previously in other sector column, move it
                                                    batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_REMOVED, it, change.documentSnapshot))
                                                    batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_ADDED, updatedSpace, change.documentSnapshot))
                                                } else {
                                                    batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_UPDATED, updatedSpace, change.documentSnapshot))
                                                }
                                            }
                                        }
                                    else ->
                                        presenter.spaceMap.remove(space.id)?.let { removedSpace ->
                                            // Remove locally
                                            batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_REMOVED, removedSpace, change.documentSnapshot))
                                        }
                                }
                            } ?: run {
                                // An update for an id not in spaceMap is treated as an add, with
                                // the same filters. For example, a space that has just become
                                // assigned to the user arrives as ITEM_ADDED.
                                when {
                                    space.isCleanupVisibleToUser(cleanupType) ->
                                        when {
                                            filterSpacesMy ->
                                                when {
                                                    space.isCleanupAssignedToUser(cleanupType, userId) -> {
                                                        presenter.spaceMap[space.id] = space.copyDataModel().apply {
                                                            setReservations(presenter.reservationMap.values)
                                                            setSpaceAssignments(presenter.assignmentMap.values)
                                                            setLocaleConsumptions(presenter.consumptionMap.values)
                                                        }.also {
                                                            batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_ADDED, it, change.documentSnapshot))
                                                        }
                                                    }
                                                    else -> Unit // Ignore add if not assigned to current user
                                                }
                                            else ->
                                                presenter.spaceMap[space.id] = space.copyDataModel().apply {
                                                    setReservations(presenter.reservationMap.values)
                                                    setSpaceAssignments(presenter.assignmentMap.values)
                                                    setLocaleConsumptions(presenter.consumptionMap.values)
                                                }.also {
                                                    batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_ADDED, it, change.documentSnapshot))
                                                }
                                        }
                                    else -> Unit // Ignore add if its not visible to current user
                                }
                            }
                        } ?: Unit // Changed object is null
                    }
                    // ITEM_REMOVED is emitted only when the id was present in spaceMap, and it
                    // carries the stored copy rather than the incoming object. Unknown ids produce
                    // nothing.
                    ChangeType.ITEM_REMOVED -> {
                        presenter.spaceMap.remove(change.changedObject?.id)?.let { removedSpace ->
                            batchChanges.add(ChangedObjectReference(change.documentReferenceId, ChangeType.ITEM_REMOVED, removedSpace, change.documentSnapshot))
                        }
                    }
                }
            }
            // If mvpView is null, the batch is dropped even though spaceMap has already been
            // changed.
            withMainContext {
                presenter.mvpView?.batchSpaceChanges(batchChanges)
            }
        }
    }
}
