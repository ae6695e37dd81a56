/*
 * Declares a String Observable for queries and a check for whether search is active.
 */
package si.peldero.facility.common.list

import io.reactivex.Observable

interface SearchObservable {
    fun searchObservable(): Observable<String>
    fun isSearchActive(): Boolean
}
