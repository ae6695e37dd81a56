package si.peldero.facility.tasks.add

/**
 * Wraps onPriorityClicked as a no-argument callback for item click handlers.
 */
internal class PriorityClickedAction(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        activity.onPriorityClicked()
    }
}
