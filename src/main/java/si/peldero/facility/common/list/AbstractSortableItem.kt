package si.peldero.facility.common.list

/**
 * Needed by all items that have SortOrder included
 */

abstract class AbstractSortableItem<T : Comparable<T>> : FlexListAdapter.DataItem() {

    abstract val sortOrder: T?

    companion object {
        // Typed Nothing? so this null can be assigned to sortOrder for any T.
        val SORT_ORDER_DEFAULT: Nothing? = null
    }
}
