package si.peldero.facility.lofo.add

/**
 * Holds the activity for as long as the category button keeps this callback.
 */
internal class BottomButtonCategoryClick(private val activity: AddLofoActivity) : () -> Unit {
    override fun invoke() {
        activity.onCategoryClicked()
    }
}
