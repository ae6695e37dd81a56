/*
 * Applies a batch of assignment change events to the presenter's shared caches and turns them into
 * space updates for the view. Each change first updates assignmentMap; then each affected Space
 * found in spaceMap gets the full assignmentMap values and is queued as an ITEM_UPDATED reference.
 * Removed assignments also drop and dispose their entry in handlerDisposableList. The whole loop
 * runs in a block launched on presenter.observableDispatcher, and the collected list goes to
 * mvpView.batchSpaceChanges once, inside withMainContext.
 */
package si.peldero.facility.spaces

import io.reactivex.functions.Consumer
import si.peldero.common.models.Assignment
import si.peldero.common.models.Space
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

/**
 * RxJava consumer for assignment list events. Updates the cached
 * [assignmentMap], refreshes the assignments of the affected [Space]s
 * in [spaceMap] and batches the resulting view updates onto the main thread.
 *
 * Removed assignments also dispose their pending handle in
 * [handlerDisposableList].
 */
class AssignmentChangesConsumer(private val presenter: AbstractSpacesPresenter<*>) :
    Consumer<List<ChangedObjectReference<Assignment>>> {
    override fun accept(
        listChangedObjectReference: List<ChangedObjectReference<Assignment>>,
    ) {
        presenter.observableDispatcher.launchOn {
            // Gets one entry per refreshed space per change, so a space touched by several changes
            // in the same batch appears more than once.
            val listChangedObjectReferenceList =
                arrayListOf<ChangedObjectReference<Space>>()
            listChangedObjectReference.forEach { change ->
                when (change.changeType) {
                    ChangeType.ITEM_ADDED -> {
                        val changedObject = change.changedObject
                        if (changedObject != null) {
                            // Read before the put below so the previous id_space is still
                            // available for the move check; for a new assignment it is null.
                            val oldAssignment =
                                presenter.assignmentMap[changedObject.documentReferenceId]
                            presenter.assignmentMap[changedObject.documentReferenceId] =
                                changedObject

                            // An assignment that moved to another space refreshes its previous space too
                            if (changedObject.id_space != oldAssignment?.id_space) {
                                // Example: cached in s1, now in s2, so s1 is queued here and s2
                                // below, giving two entries. For a new assignment the key is null
                                // and finds a space only if spaceMap holds a null key.
                                val oldSpace = presenter.spaceMap[oldAssignment?.id_space]
                                if (oldSpace != null) {
                                    // Receives all cached assignments, not just this space's,
                                    // after the put has given the moved assignment its new
                                    // id_space.
                                    oldSpace.setSpaceAssignments(presenter.assignmentMap.values)
                                    listChangedObjectReferenceList.add(
                                        ChangedObjectReference(
                                            oldSpace.documentReferenceId,
                                            ChangeType.ITEM_UPDATED,
                                            oldSpace,
                                            null,
                                        ),
                                    )
                                }
                            }
                            val space = presenter.spaceMap[changedObject.id_space]
                            if (space != null) {
                                space.setSpaceAssignments(presenter.assignmentMap.values)
                                listChangedObjectReferenceList.add(
                                    ChangedObjectReference(
                                        space.documentReferenceId,
                                        ChangeType.ITEM_UPDATED,
                                        space,
                                        null,
                                    ),
                                )
                            }

                            // Called once per added assignment after the caches are updated, even
                            // when its space is not in spaceMap.
                            presenter.handleFutureAssignmentUpdateUI(changedObject)
                        }
                    }

                    ChangeType.ITEM_UPDATED -> {
                        val changedObject = change.changedObject
                        if (changedObject != null) {
                            presenter.assignmentMap[changedObject.documentReferenceId] =
                                changedObject
                            // No comparison with the previously cached id_space is made here, so
                            // only the assignment's current space is refreshed.
                            val space = presenter.spaceMap[changedObject.id_space]
                            if (space != null) {
                                space.setSpaceAssignments(presenter.assignmentMap.values)
                                listChangedObjectReferenceList.add(
                                    ChangedObjectReference(
                                        space.documentReferenceId,
                                        ChangeType.ITEM_UPDATED,
                                        space,
                                        null,
                                    ),
                                )
                            }

                            presenter.handleFutureAssignmentUpdateUI(changedObject)
                        }
                    }

                    ChangeType.ITEM_REMOVED -> {
                        // Keyed by the reference's documentReferenceId, so removal does not need
                        // changedObject. An id that is not cached changes nothing and adds no
                        // entry.
                        val removeSpacesAssignment =
                            presenter.assignmentMap.remove(change.documentReferenceId)
                        if (removeSpacesAssignment != null) {
                            // This map is keyed by documentId, not documentReferenceId. Removing
                            // the handle before dispose means a repeated removal finds nothing to
                            // dispose.
                            val handle = presenter.handlerDisposableList.remove(removeSpacesAssignment.documentId)
                            handle?.dispose()

                            val space = presenter.spaceMap[removeSpacesAssignment.id_space]
                            if (space != null) {
                                // Runs after the remove, so the space is rebuilt without the
                                // deleted assignment.
                                space.setSpaceAssignments(presenter.assignmentMap.values)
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
            }

            // Reached on every call, so the view also gets an empty list when no space was
            // affected. Nothing is sent when mvpView is null.
            withMainContext {
                presenter.mvpView?.batchSpaceChanges(listChangedObjectReferenceList)
            }
        }
    }
}
