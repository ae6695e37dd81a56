package si.peldero.facility.lofo.add

/**
 * Holds the activity for as long as the storage button keeps this callback.
 */
internal class BottomButtonStorageClick(private val activity: AddLofoActivity) : () -> Unit {
    override fun invoke() {
        activity.onStorageClicked()
    }
}
