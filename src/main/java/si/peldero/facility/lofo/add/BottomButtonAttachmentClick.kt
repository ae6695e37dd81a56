package si.peldero.facility.lofo.add

/**
 * Holds the activity for as long as the attachment button keeps this callback.
 */
internal class BottomButtonAttachmentClick(private val activity: AddLofoActivity) : () -> Unit {
    override fun invoke() {
        activity.onAttachmentClicked()
    }
}
