package si.peldero.facility.tasks.add

/**
 * Wraps onOutsourceClicked as a no-argument callback for item click handlers.
 */
internal class OutsourceClickedAction(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        activity.onOutsourceClicked()
    }
}
