package si.peldero.facility.tasks.add

/**
 * Wraps onMessageClicked as a no-argument callback for item click handlers.
 */
internal class MessageClickedAction(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        activity.onMessageClicked()
    }
}
