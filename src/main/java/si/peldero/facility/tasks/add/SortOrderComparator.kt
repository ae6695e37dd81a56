/*
 * Orders items ascending by the sortOrder of AbstractSortableItem.
 */
package si.peldero.facility.tasks.add

import java.util.Comparator

import si.peldero.facility.common.fastadapter.AbstractSortableItem

class SortOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Any other element type fails the cast with ClassCastException.
        return compareValues((o1 as AbstractSortableItem<*>).sortOrder, (o2 as AbstractSortableItem<*>).sortOrder)
    }
}
