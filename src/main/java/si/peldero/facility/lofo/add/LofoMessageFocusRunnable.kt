package si.peldero.facility.lofo.add

internal class LofoMessageFocusRunnable(private val owner: LofoMessageClickAction) : Runnable {
    override fun run() {
        // Reads lofoDescriptionItem when the runnable runs, not when it was posted.
        owner.activity.lofoDescriptionItem.focusAndShowKeyboard()
    }
}
