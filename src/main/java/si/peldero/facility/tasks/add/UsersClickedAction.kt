package si.peldero.facility.tasks.add

/**
 * Wraps onUsersClicked as a no-argument callback for item click handlers.
 */
internal class UsersClickedAction(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        activity.onUsersClicked()
    }
}
