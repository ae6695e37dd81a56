/*
 * Holds the data for one row in a list of sort choices. Each row pairs a sortable field with its
 * translated title and the presenter's ascending and descending orders for that field.
 * selectedOrder carries the presenter order that is currently active, and isSelected marks the
 * field whose direction cards are shown.
 */
package si.peldero.facility.tasks.group

import android.content.Context
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.tasks.AssignmentsPresenter
import si.peldero.facility.tasks.AssignmentsPresenter.SortOrder.*

data class AssignmentSortOrderDataItem(
    val sortOrder: SortOrder,
    val title: String,
    var selectedOrder: AssignmentsPresenter.SortOrder,
    override var isSelected: Boolean,
    override val viewType: Int,
) : FlexListAdapter.DataItem() {

    companion object {
        /**
         * Looks up the title from the enum's string resource, so callers pass only the field and
         * its selection state.
         */
        fun new(
            context: Context,
            sortOrder: SortOrder,
            selectedOrder: AssignmentsPresenter.SortOrder,
            isSelected: Boolean,
            viewType: Int
        ) = AssignmentSortOrderDataItem(
            sortOrder = sortOrder,
            title = TranslationUtil.getString(context, sortOrder.titleResId),
            selectedOrder = selectedOrder,
            isSelected = isSelected,
            viewType = viewType
        )
    }

    // Maps each field to one ascending and one descending presenter order. The view holder
    // compares selectedOrder with asc to decide which direction to highlight.
    enum class SortOrder(
        val titleResId: Int,
        val asc: AssignmentsPresenter.SortOrder,
        val desc: AssignmentsPresenter.SortOrder,
    ) {

        CREATED(R.string.date, CreatedAsc, CreatedDesc),
        PRIORITY(R.string.assignment_priority, PriorityAsc, PriorityDesc),
        TITLE(R.string.title, TitleAsc, TitleDesc),
        DUE_DATE(R.string.due_date, DueDateAsc, DueDateDesc),
    }

    // The data-class copy gives a new instance, so changing its var fields leaves the original
    // untouched.
    override fun copyData() = copy()

    override fun getSearchValues(): List<String> = emptyList()
}
