/*
 * Holds the state of the row that expands or collapses the timeline. showAll is the single source
 * of that state. updateItem derives the translated title and the arrow icon from it together, and
 * toggleItem flips it and derives them again.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem

data class AssignmentDetailedTimelineShowMoreItem(
    private var showAll: Boolean = false,
    private var titleText: String? = null,
    private var imageResId: Int? = null,
    override val viewType: Int,
    override var sortOrder: Int? = SORT_ORDER_DEFAULT
) : AbstractSortableItem<Int>() {
    companion object {
        fun newItem(
            context: Context,
            showMore: Boolean = false,
            viewType: Int,
            sortOrder: Int? = SORT_ORDER_DEFAULT
        ) = AssignmentDetailedTimelineShowMoreItem(viewType = viewType)
            .updateItem(context, showMore, sortOrder)
    }

    fun getShowAll() = showAll
    fun getTitleText() = titleText
    fun getImageResId() = imageResId

    /**
     * Omitted arguments keep their current values, so toggleItem leaves sortOrder untouched. For
     * example, showAll false gives see_more with the down arrow; after toggleItem it is true,
     * giving see_less with the up arrow.
     */
    fun updateItem(
        context: Context,
        showAll: Boolean = this.showAll,
        sortOrder: Int? = this.sortOrder
    ): AssignmentDetailedTimelineShowMoreItem {
        this.showAll = showAll
        titleText = TranslationUtil.getString(context, if (showAll) R.string.see_less else R.string.see_more)
        imageResId = if (showAll) {
            R.drawable.ic_arrow_up_simple
        } else {
            R.drawable.ic_arrow_down_simple
        }
        this.sortOrder = sortOrder

        return this
    }

    fun toggleItem(context: Context): AssignmentDetailedTimelineShowMoreItem =
        updateItem(context, !showAll)

    override fun getSearchValues(): List<String> = listOf()
    /**
     * copy() also carries the derived title and icon, since they are constructor properties.
     */
    override fun copyData(): AssignmentDetailedTimelineShowMoreItem = copy()
}
