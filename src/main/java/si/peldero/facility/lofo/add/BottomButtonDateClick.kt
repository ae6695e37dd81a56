package si.peldero.facility.lofo.add

/**
 * Uses the same onDateClicked handler as the date item, so both open alike.
 */
internal class BottomButtonDateClick(private val activity: AddLofoActivity) : () -> Unit {
    override fun invoke() {
        activity.onDateClicked()
    }
}
