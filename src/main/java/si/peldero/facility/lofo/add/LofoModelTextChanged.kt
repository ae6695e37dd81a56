package si.peldero.facility.lofo.add

import si.peldero.common.models.LofoBottomButtonType

internal class LofoModelTextChanged(private val owner: LofoModelItemFactory) : (CharSequence?) -> Unit {
    override fun invoke(it: CharSequence?) {
        // Null and empty both count as empty; whitespace-only text counts as filled.
        if (it == null || it.isEmpty()) {
            owner.activity.makeButtonEmpty(LofoBottomButtonType.LofoModel)
        } else {
            owner.activity.makeButtonFull(LofoBottomButtonType.LofoModel)
        }
        // Runs on every change, in both branches, after the button state is set.
        owner.activity.notifyConfirmButton()
    }
}
