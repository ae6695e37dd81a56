package si.peldero.facility.tasks.add

import si.peldero.common.models.common.PhotoFile
import si.peldero.network.upload.FileRequestData

internal class TempRemoveUpload(
    private val activity: AddTaskActivity
) : (FileRequestData, PhotoFile) -> Unit {
    /**
     * Only records the removal in tempRemovedUploads; unlike RemoveUpload, the presenter still
     * holds the request.
     */
    override fun invoke(fileRequestData: FileRequestData, file: PhotoFile) {
        activity.apply {
            localFileChange = true
            tempRemovedUploads.add(fileRequestData)
            // Confirm button state is re-evaluated once the pending removal is recorded.
            notifyConfirmButton()
        }
    }
}
