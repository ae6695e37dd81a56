package si.peldero.facility.tasks.add

/**
 * Wraps onFutureDateClicked as a no-argument callback for item click handlers.
 */
internal class FutureDateClickedAction(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        activity.onFutureDateClicked()
    }
}
