package si.peldero.facility.tasks.add

/**
 * Wraps onAttachmentClicked as a no-argument callback for item click handlers.
 */
internal class AttachmentClickedAction(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        activity.onAttachmentClicked()
    }
}
