package si.peldero.facility.lofo.add

import si.peldero.common.models.LofoInputType

internal class LofoDescriptionItemFactory(val activity: AddLofoActivity) : () -> LofoDescriptionItem {
    /**
     * hasVoiceInput is read once per build; the item keeps that Boolean afterwards.
     */
    override fun invoke() = LofoDescriptionItem(
        LofoInputType.LofoDescription,
        null,
        activity.hasVoiceInput(),
        LofoDescriptionSpeechClick(this),
        LofoDescriptionTextChanged(this)
    )
}
