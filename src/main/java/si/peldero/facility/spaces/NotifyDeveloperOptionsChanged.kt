package si.peldero.facility.spaces

import si.peldero.common.models.Space
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

/**
 * Pushes every space to the view again after the developer options change.
 */
suspend fun AbstractSpacesPresenter.notifyDeveloperOptionsChanged() {
    // Every cached space is re-sent as ITEM_UPDATED with unchanged data so the view rebinds each
    // row; an empty spaceMap still sends an empty batch.
    val listChangedObjectReferenceList = arrayListOf<ChangedObjectReference<Space>>()
    spaceMap.forEach {
        listChangedObjectReferenceList.add(
            ChangedObjectReference(
                it.value.documentReferenceId,
                ChangeType.ITEM_UPDATED,
                it.value,
                null,
            ),
        )
    }
    withMainContext {
        mvpView?.batchSpaceChanges(listChangedObjectReferenceList)
    }
}
