/*
 * Forwards a count pair to the presenter's view as flaw-cleaning counts, narrowing the first value
 * to Int.
 */
package si.peldero.facility.spaces.details

internal class FlawCleaningCountUpdate(
    private val countPair: Pair<Number, Int?>,
    private val presenter: SpaceDetailsPresenter
) {

    fun run() {
        // No-op when the presenter has no view attached.
        presenter.mvpView?.updateFlawCleaningCount(countPair.first.toInt(), countPair.second)
    }
}
