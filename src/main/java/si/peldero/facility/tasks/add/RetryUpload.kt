package si.peldero.facility.tasks.add

import si.peldero.network.upload.FileRequestData

internal class RetryUpload(
    private val activity: AddTaskActivity
) : (FileRequestData) -> Unit {
    /**
     * Asks the presenter to upload the given file request again.
     */
    override fun invoke(fileRequestData: FileRequestData) {
        activity.presenter.retryFileUpload(fileRequestData)
    }
}
