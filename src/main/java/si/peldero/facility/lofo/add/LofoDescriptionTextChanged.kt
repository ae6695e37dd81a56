package si.peldero.facility.lofo.add

import si.peldero.common.models.LofoBottomButtonType

internal class LofoDescriptionTextChanged(private val owner: LofoDescriptionItemFactory) : (CharSequence?) -> Unit {
    override fun invoke(it: CharSequence?) {
        // Null and empty both count as empty; whitespace-only text counts as filled.
        if (it == null || it.isEmpty()) {
            owner.activity.makeButtonEmpty(LofoBottomButtonType.LofoDescription)
        } else {
            owner.activity.makeButtonFull(LofoBottomButtonType.LofoDescription)
        }
        // Runs on every change, in both branches, after the button state is set.
        owner.activity.notifyConfirmButton()
    }
}
