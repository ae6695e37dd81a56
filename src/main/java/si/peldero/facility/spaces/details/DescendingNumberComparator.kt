/*
 * Sorts Number values largest first by their Int values; any non-Number throws ClassCastException.
 */
package si.peldero.facility.spaces.details

import java.util.Comparator

class DescendingNumberComparator<T> : Comparator<T> {

    override fun compare(first: T, second: T) = compareValues((second as Number).toInt(), (first as Number).toInt())
}
