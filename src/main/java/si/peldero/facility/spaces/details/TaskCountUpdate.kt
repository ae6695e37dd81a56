/*
 * Pushes a count pair to the presenter's view as the task counts when run.
 */
package si.peldero.facility.spaces.details

internal class TaskCountUpdate(
    private val countPair: Pair<Number, Int?>,
    private val presenter: SpaceDetailsPresenter
) {

    fun run() {
        // Skipped when mvpView is null; toInt truncates any fractional Number.
        presenter.mvpView?.updateTaskCount(countPair.first.toInt(), countPair.second)
    }
}
