package si.peldero.facility.lofo.add

internal class LofoModelFocusRunnable(private val owner: LofoModelClickAction) : Runnable {
    override fun run() {
        // Reads lofoModelItem when the runnable runs, not when it was posted.
        owner.activity.lofoModelItem.focusAndShowKeyboard()
    }
}
