/*
 * Declares a sort action and an RxJava Observable of Boolean values.
 */
package si.peldero.facility.common.list

import io.reactivex.Observable

interface SortObservable {
    fun sort()
    fun sortObservable(): Observable<Boolean>
}
