/*
 * Pushes a count pair to the presenter's view as the repair counts when run.
 */
package si.peldero.facility.spaces.details

internal class RepairCountUpdate(
    private val countPair: Pair<Number, Int?>,
    private val presenter: SpaceDetailsPresenter
) {

    fun run() {
        // Skipped when mvpView is null; toInt truncates any fractional Number.
        presenter.mvpView?.updateRepairCount(countPair.first.toInt(), countPair.second)
    }
}
