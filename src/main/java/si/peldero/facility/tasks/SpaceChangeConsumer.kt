/*
 * Mirrors space documents into the transformer's spacesMapping and, when a space change can alter
 * how its assignments look, rebuilds the data items of every assignment in that space. Each change
 * runs through launchOn on observableDispatcher. Additions only fill the cache, updates refresh
 * only for a cleanup assignee, title or guest occupancy change, and removals always refresh.
 * Refreshed entries are written back to assignmentMap, batched on batchChangesRelay and followed
 * by a snapshot of the whole map on dataRelay.
 */
package si.peldero.facility.tasks

import io.reactivex.functions.Consumer
import si.peldero.common.models.Attributes
import si.peldero.common.models.Space
import si.peldero.common.utils.launchOn
import si.peldero.facility.tasks.AssignmentContract.AssignmentDataChange
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObject

internal class SpaceChangeConsumer(private val transformer: AssignmentTransformer): Consumer<ChangedObject<Space>> {

    override fun accept(changedDocument: ChangedObject<Space>) {
        launchOn(transformer.observableDispatcher) {
            changedDocument.changedObject?.let { space ->
                when(changedDocument.changeType) {
                    ChangeType.ITEM_ADDED -> {
                        // An added space triggers no refresh and no emission, so assignments
                        // already in the map are not rebuilt here.
                        transformer.spacesMapping[space.id] = space
                    }
                    ChangeType.ITEM_UPDATED -> {
                        // The previous version must be read before the cache is overwritten below,
                        // because both the field diff and the occupancy comparison depend on it.
                        // It is null when the space was never cached.
                        val oldDocument = transformer.spacesMapping[space.id]
                        val changedFields = space.dataChanges(oldDocument)
                        val occupiedStatusChanged = if (changedFields.hasChange(Space.CHANGE_ATTRIBUTES)) {
                            // This is true only when guest occupancy flips. For example, old
                            // attributes holding OCCUPIED_BY_GUEST and new attributes without it
                            // give true != false, which is true. A null old document or null
                            // attributes count as not occupied through orEmpty.
                            oldDocument?.attributes?.toList().orEmpty().contains(Attributes.OCCUPIED_BY_GUEST) !=
                                    space.attributes?.toList().orEmpty().contains(Attributes.OCCUPIED_BY_GUEST)
                        } else {
                            false
                        }
                        transformer.spacesMapping[space.id] = space
                        val needsRefresh = changedFields.run {
                             hasChange(Space.CHANGE_CLEANUP_WORKDAY_ASSIGNEE) ||
                                hasChange(Space.CHANGE_TITLE) || occupiedStatusChanged
                        }
                        if (!needsRefresh) {
                            // Leaving the launchOn block here skips both relays, so an update to
                            // other fields emits no snapshot at all, unlike the removed branch.
                            return@launchOn
                        }
                        // cleanup assignee, title or guest occupancy changed: refresh this space's assignments
                        val uniqueChangeList = mutableListOf<AssignmentDataChange>()
                        // groupBy builds a fresh map of lists keyed by id_space, so writing
                        // assignmentMap inside the loop does not alter what is iterated. A space
                        // with no assignments yields null, and the loop is skipped.
                        transformer.assignmentMap
                            .values
                            .groupBy { it.first.id_space }[space.id]
                            ?.forEach { currentItem ->
                                val key = currentItem.first.documentReference.id
                                val dataItem = transformer.updateDataItem(
                                    currentItem.second,
                                    currentItem.first,
                                )
                                uniqueChangeList.add(
                                    AssignmentDataChange(ChangeType.ITEM_UPDATED, key, currentItem.first, dataItem)
                                )
                                transformer.assignmentMap[key] = Pair(currentItem.first, dataItem)
                            }
                        if (uniqueChangeList.isNotEmpty()) {
                            transformer.batchChangesRelay.accept(uniqueChangeList)
                        }
                        transformer.dataRelay.accept(transformer.assignmentMap.toMap())
                    }
                    ChangeType.ITEM_REMOVED -> {
                        // Removal always refreshes: the space leaves the cache first, then its
                        // assignments are rebuilt and reported as ITEM_UPDATED, and the snapshot
                        // is sent even when the space had none.
                        transformer.spacesMapping.remove(space.id)
                        val uniqueChangeList = mutableListOf<AssignmentDataChange>()
                        transformer.assignmentMap
                            .values
                            .groupBy { it.first.id_space }[space.id]
                            ?.forEach { currentItem ->
                                val key = currentItem.first.documentReference.id
                                val dataItem = transformer.updateDataItem(
                                    currentItem.second,
                                    currentItem.first,
                                )
                                uniqueChangeList.add(
                                    AssignmentDataChange(ChangeType.ITEM_UPDATED, key, currentItem.first, dataItem)
                                )
                                transformer.assignmentMap[key] = Pair(currentItem.first, dataItem)
                            }
                        if (uniqueChangeList.isNotEmpty()) {
                            transformer.batchChangesRelay.accept(uniqueChangeList)
                        }
                        transformer.dataRelay.accept(transformer.assignmentMap.toMap())
                    }
                    else -> {}
                }
            }
        }
    }
}
