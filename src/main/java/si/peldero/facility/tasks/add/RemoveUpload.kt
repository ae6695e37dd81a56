package si.peldero.facility.tasks.add

import si.peldero.network.upload.FileRequestData

internal class RemoveUpload(
    private val activity: AddTaskActivity
) : (FileRequestData) -> Unit {
    override fun invoke(fileRequestData: FileRequestData) {
        activity.apply {
            // Marks the file list as edited here before the presenter drops the request.
            localFileChange = true
            presenter.removeRequestData(fileRequestData)
        }
    }
}
