package si.peldero.facility.lofo.add

import si.peldero.facility.common.fastadapter.AbstractSortableItem

class AddLofoActivityRestoreItemsComparator<T> : java.util.Comparator<T> {

    /**
     * Sorts by sortOrder ascending; an element that is not an AbstractSortableItem throws
     * ClassCastException.
     */
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as AbstractSortableItem<*>).sortOrder, (o2 as AbstractSortableItem<*>).sortOrder)
}
