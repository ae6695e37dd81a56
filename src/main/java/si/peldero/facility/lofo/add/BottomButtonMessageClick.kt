package si.peldero.facility.lofo.add

/**
 * Holds the activity for as long as the message button keeps this callback.
 */
internal class BottomButtonMessageClick(private val activity: AddLofoActivity) : () -> Unit {
    override fun invoke() {
        activity.onMessageClicked()
    }
}
