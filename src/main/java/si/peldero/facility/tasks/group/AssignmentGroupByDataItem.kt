/*
 * Represents one selectable grouping option in a FlexListAdapter list, holding the GroupBy, its
 * translated title and a mutable selection flag.
 */
package si.peldero.facility.tasks.group

import android.content.Context
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.tasks.AssignmentsPresenter

data class AssignmentGroupByDataItem(
    val groupBy: AssignmentsPresenter.GroupBy,
    val title: String,
    override var isSelected: Boolean,
    override val viewType: Int
) : FlexListAdapter.DataItem() {

    companion object {
        /**
         * The title is resolved through TranslationUtil from groupBy.titleResId when the item is
         * built, so it keeps that text afterwards.
         */
        fun new(context: Context, groupBy: AssignmentsPresenter.GroupBy, isSelected: Boolean, viewType: Int): AssignmentGroupByDataItem {
            return AssignmentGroupByDataItem(groupBy, TranslationUtil.getString(context, groupBy.titleResId), isSelected, viewType)
        }
    }

    override fun getSearchValues(): List<String> = emptyList()

    /**
     * copy() returns a new item whose isSelected can be changed without touching this one.
     */
    override fun copyData(): AssignmentGroupByDataItem = copy()
}
