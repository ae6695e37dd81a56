package si.peldero.facility.tasks.add

import si.peldero.facility.common.fastadapter.AbstractSortableItem

internal class SpecialSortOrderComparator<T: Any?> : Comparator<T> {
    /**
     * Orders items by ascending sortOrder; both arguments must be AbstractSortableItem instances,
     * or the cast throws.
     */
    override fun compare(o: T, o1: T) = compareValues((o as AbstractSortableItem<*>).sortOrder, (o1 as AbstractSortableItem<*>).sortOrder)
}
