package si.peldero.facility.lofo.add

import si.peldero.facility.common.fastadapter.AbstractSortableItem

/**
 * Ascending by getSortOrder; compareValues puts a null sort order before any value.
 */
class SpecialSortOrderComparator<T : AbstractSortableItem<*>> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(o1.getSortOrder(), o2.getSortOrder())
    }
}
