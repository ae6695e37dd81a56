/*
 * Describes a list footer row that holds only an id, a view type and an optional sort order, and
 * it adds no values to searches.
 */
package si.peldero.facility.common.list.impl

import si.peldero.facility.common.list.AbstractSortableItem

data class ListFooterItem @JvmOverloads constructor(
        var footerId: Int = 0,
        override var viewType: Int = 0,
        override var sortOrder: Int? = SORT_ORDER_DEFAULT
) : AbstractSortableItem<Int>() {

    companion object {
        /**
         * Builds a default instance and then fills it through updateItem, so newItem and
         * updateItem always set the same three fields.
         */
        fun newItem(footerId: Int, viewType: Int, sortOrder: Int?): ListFooterItem
                = ListFooterItem().updateItem(footerId, viewType, sortOrder)
    }

    override fun getSearchValues(): List<String> = emptyList()

    override fun copyData(): ListFooterItem = this.copy()

    fun updateItem(footerId: Int, viewType: Int, sortOrder: Int?): ListFooterItem {
        return this.apply {
            this.footerId = footerId
            this.viewType = viewType
            this.sortOrder = sortOrder
        }
    }

}
