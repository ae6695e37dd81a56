package si.peldero.facility.lofo.add

/**
 * Holds the activity for as long as the rooms button keeps this callback.
 */
internal class BottomButtonRoomsClick(private val activity: AddLofoActivity) : () -> Unit {
    override fun invoke() {
        activity.onRoomsClicked()
    }
}
