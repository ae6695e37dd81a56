package si.peldero.facility.tasks.add

import si.peldero.common.models.UserFile

internal class UploadFinished(
    private val activity: AddTaskActivity
) : (UserFile) -> Unit {
    /**
     * The finished file is not inspected; only the confirm button state is refreshed.
     */
    override fun invoke(userFile: UserFile) {
        activity.notifyConfirmButton()
    }
}
