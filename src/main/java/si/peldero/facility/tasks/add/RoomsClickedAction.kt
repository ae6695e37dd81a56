package si.peldero.facility.tasks.add

/**
 * Wraps onRoomsClicked as a no-argument callback for item click handlers.
 */
internal class RoomsClickedAction(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        activity.onRoomsClicked()
    }
}
