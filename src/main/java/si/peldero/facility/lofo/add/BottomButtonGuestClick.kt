package si.peldero.facility.lofo.add

/**
 * Holds the activity for as long as the guest button keeps this callback.
 */
internal class BottomButtonGuestClick(private val activity: AddLofoActivity) : () -> Unit {
    override fun invoke() {
        activity.onGuestClicked()
    }
}
