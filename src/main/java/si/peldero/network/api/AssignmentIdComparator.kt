/*
 * Orders items by Assignment id; every element must be an Assignment.
 */
package si.peldero.network.api

import si.peldero.common.models.Assignment

class AssignmentIdComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((first as Assignment).id, (second as Assignment).id)
}
