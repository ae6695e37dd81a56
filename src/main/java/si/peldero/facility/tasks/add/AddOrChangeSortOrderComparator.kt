package si.peldero.facility.tasks.add

import si.peldero.facility.common.fastadapter.AbstractSortableItem

internal class AddOrChangeSortOrderComparator<T: Any?> : Comparator<T> {
    /**
     * Same ordering rule as SpecialSortOrderComparator: ascending sortOrder, and both arguments
     * must cast to AbstractSortableItem.
     */
    override fun compare(o: T, o1: T) = compareValues((o as AbstractSortableItem<*>).sortOrder, (o1 as AbstractSortableItem<*>).sortOrder)
}
