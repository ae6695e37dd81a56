/*
 * Applies a batch of sector changes to presenter.sectorMap on the observable dispatcher, keeping
 * only the changes that took effect. It then passes them, in input order, together with the
 * presenter's spaceMap to the view on the main context. Adds and updates are both upserts keyed by
 * sector id. Removals are reported only when a cached sector was actually removed.
 */
package si.peldero.facility.spaces

import io.reactivex.functions.Consumer

import si.peldero.common.models.Sector
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

internal class SectorChangeConsumer<T>(private val presenter: AbstractSpacesPresenter<*>): Consumer<List<ChangedObjectReference<Sector>>>{

    override fun accept(sectorChangedObjectReferences: List<ChangedObjectReference<Sector>>) {
        presenter.observableDispatcher.launchOn {
            val changedRefs = ArrayList<ChangedObjectReference<Sector>>()
            sectorChangedObjectReferences.forEach { sectorChangedObjectReference ->
                when (sectorChangedObjectReference.changeType) {
                    ChangeType.ITEM_ADDED, ChangeType.ITEM_UPDATED -> {
                        val tempSector = sectorChangedObjectReference.changedObject
                        if (tempSector != null) {
                            presenter.sectorMap[tempSector.id] = tempSector
                            // Keeps the incoming change type and document snapshot, so the view
                            // can still tell adds from updates.
                            changedRefs.add(ChangedObjectReference(sectorChangedObjectReference.documentReferenceId, sectorChangedObjectReference.changeType, tempSector, sectorChangedObjectReference.documentSnapshot))
                        }
                    }
                    ChangeType.ITEM_REMOVED -> {
                        // Keyed by the changed object's id, not documentReferenceId; a change
                        // without an object, or for an uncached sector, removes nothing and is not
                        // reported.
                        val removedSector = presenter.sectorMap.remove(sectorChangedObjectReference.changedObject?.id)
                        if (removedSector != null) {
                            // Reports the sector that was cached rather than the incoming object.
                            changedRefs.add(ChangedObjectReference(sectorChangedObjectReference.documentReferenceId, ChangeType.ITEM_REMOVED, removedSector, sectorChangedObjectReference.documentSnapshot))
                        }
                    }
                }
            }
            withMainContext {
                presenter.mvpView?.batchSectorChanges(changedRefs, presenter.spaceMap)
            }
        }
    }
}
