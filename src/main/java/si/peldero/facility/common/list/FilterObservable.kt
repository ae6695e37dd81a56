package si.peldero.facility.common.list

import io.reactivex.Observable

/***
 * Extension interface that activity may implement
 */
interface FilterObservable {
    /**
     * Shows the filter UI
     */
    fun showFilter()

    /**
     * @return true if filtered
     */
    fun isFilterActive(): Boolean

    /**
     * @return Observable for filter changes
     */
    fun filterObservable(): Observable<Boolean>
}
