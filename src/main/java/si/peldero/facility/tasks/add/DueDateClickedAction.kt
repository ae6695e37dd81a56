package si.peldero.facility.tasks.add

/**
 * Wraps onDueDateClicked as a no-argument callback for item click handlers.
 */
internal class DueDateClickedAction(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        activity.onDueDateClicked()
    }
}
