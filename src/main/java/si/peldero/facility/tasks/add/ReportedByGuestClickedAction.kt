package si.peldero.facility.tasks.add

/**
 * Wraps onReportedByGuestClicked as a no-argument callback for item click handlers.
 */
internal class ReportedByGuestClickedAction(private val activity: AddTaskActivity) : () -> Unit {
    override fun invoke() {
        activity.onReportedByGuestClicked()
    }
}
