package si.peldero.facility.tasks.add

/**
 * Wraps onAssignmentTypeClicked as a no-argument callback for item click handlers.
 */
internal class AssignmentTypeClickedAction(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        activity.onAssignmentTypeClicked()
    }
}
