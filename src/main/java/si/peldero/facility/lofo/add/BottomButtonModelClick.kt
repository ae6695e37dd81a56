package si.peldero.facility.lofo.add

/**
 * Holds the activity for as long as the model button keeps this callback.
 */
internal class BottomButtonModelClick(private val activity: AddLofoActivity) : () -> Unit {
    override fun invoke() {
        activity.onModelClicked()
    }
}
