/*
 * Declares one method that returns an RxJava Observable of Boolean values.
 */
package si.peldero.facility.common.list

import io.reactivex.Observable

interface GroupByObservable {
    fun groupByObservable(): Observable<Boolean>
}
