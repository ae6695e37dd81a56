/*
 * Orders sortable items ascending by sortOrder alone; compareValues puts a null sortOrder before
 * any non-null one, and two nulls count as equal.
 */
package si.peldero.facility.assignment.detailed

import kotlin.comparisons.compareValues

import si.peldero.facility.common.list.AbstractSortableItem

class AssignmentDetailedSortOrderComparator<T : Comparable<T>> : Comparator<AbstractSortableItem<T>> {

    override fun compare(ai1: AbstractSortableItem<T>, ai2: AbstractSortableItem<T>): Int {
        return compareValues(ai1.sortOrder, ai2.sortOrder)
    }

}
