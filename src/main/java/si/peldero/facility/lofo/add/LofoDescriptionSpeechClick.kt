package si.peldero.facility.lofo.add

/**
 * Reaches the activity through the factory, not through its own reference.
 */
internal class LofoDescriptionSpeechClick(private val owner: LofoDescriptionItemFactory) : () -> Unit {
    override fun invoke() {
        owner.activity.onSpeechClicked()
    }
}
