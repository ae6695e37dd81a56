package si.peldero.facility.tasks.add

/**
 * Wraps onCodeClicked as a no-argument callback for item click handlers.
 */
internal class CodeClickedAction(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        activity.onCodeClicked()
    }
}
