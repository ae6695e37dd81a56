package si.peldero.facility.lofo.add

/**
 * Uses the same onDateClicked handler as the bottom date button.
 */
internal class LofoDateItemDateClick(private val activity: AddLofoActivity) : () -> Unit {
    override fun invoke() {
        activity.onDateClicked()
    }
}
