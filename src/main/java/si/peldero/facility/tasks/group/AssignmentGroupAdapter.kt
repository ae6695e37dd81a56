/*
 * Builds and updates a settings list for assignments: a "group by" heading with one row per
 * GroupBy value, a "sort by" heading with one row per sort field, and a single toggle row for
 * grouping assignments. Each row's view type picks its layout and view holder, and row clicks are
 * passed to the three constructor callbacks. Callers fill the list with initDataItems and then
 * change row state with the select, switch and reset methods. These run on the main coroutine and
 * change items in place through FlexListAdapter.
 */
package si.peldero.facility.tasks.group

import android.content.Context
import android.os.Bundle
import android.view.View

import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.tasks.AssignmentsPresenter
import si.peldero.facility.tasks.AssignmentsPresenter.GroupBy
import si.peldero.facility.tasks.AssignmentsPresenter.SortOrder

class AssignmentGroupAdapter(private val onGroupByItemClickListener: (Long, AssignmentsPresenter.GroupBy) -> Unit,
                             private val onSortOrderItemClickListener: (Long, AssignmentsPresenter.SortOrder) -> Unit,
                             private val onShowOnlyParentItemClickListener: (Long, Boolean) -> Unit)
    : FlexListAdapter<FlexListAdapter.DataItem, FlexListAdapter.ViewHolder<FlexListAdapter.DataItem>>() {

    /**
     * View type codes stored on data items; any other value is treated as a heading row.
     */
    companion object {
        const val TYPE_GROUP_BY = 1
        const val TYPE_SORT_ORDER = 2
        const val TYPE_SHOW_ONLY_PARENT = 3
    }

    /**
     * No filter or comparator is given, so nothing here reorders the rows initDataItems lays out
     * with each heading before its options.
     */
    override val filterPredicate: ((dataItem: DataItem) -> Boolean)? = null
    override val sortComparator: java.util.Comparator<DataItem>? = null

    /**
     * Unknown view types, including the headings' type, fall through to the group name layout.
     */
    override fun getLayoutRes(viewType: Int) =
            when (viewType) {
                TYPE_GROUP_BY -> R.layout.assignment_group_by_item
                TYPE_SORT_ORDER -> R.layout.assignment_sort_order_item
                TYPE_SHOW_ONLY_PARENT -> R.layout.assignment_show_only_parent_item
                else -> R.layout.assignment_group_name_item
            }

    /**
     * The cast is needed because each holder is typed to its own item class rather than DataItem.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getViewHolder(view: View, viewType: Int): ViewHolder<DataItem> =
            when (viewType) {
                TYPE_GROUP_BY -> AssignmentGroupByViewHolder(view, onGroupByItemClickListener)
                TYPE_SORT_ORDER -> AssignmentSortOrderViewHolder(view, onSortOrderItemClickListener)
                TYPE_SHOW_ONLY_PARENT -> AssignmentShowOnlyParentViewHolder(view, onShowOnlyParentItemClickListener)
                else -> AssignmentGroupNameViewHolder(view)
            } as ViewHolder<DataItem>

    /**
     * savedInstanceState is handed to initItems together with the builder for the full row list:
     * heading, group-by rows, heading, sort rows, toggle row.
     */
    fun initDataItems(context: Context, savedInstanceState: Bundle?, selectedGroupBy: GroupBy, selectedSortOrder: SortOrder, showOnlyParent: Boolean) {
        launchOnMain {
            initItems(savedInstanceState) {
                mutableListOf<DataItem>(AssignmentGroupNameDataItem(TranslationUtil.getString(context, R.string.group_by))).also { list ->
                    list.addAll(GroupBy.values().map {
                        AssignmentGroupByDataItem.new(context, it, it == selectedGroupBy,
                                TYPE_GROUP_BY)
                    })
                    list.add(AssignmentGroupNameDataItem(TranslationUtil.getString(context, R.string.sort_by)))
                    list.addAll(AssignmentSortOrderDataItem.SortOrder.values().map {
                        // A sort field counts as selected when the chosen SortOrder is either its
                        // asc or its desc value. The selected row keeps that exact direction, and
                        // every other row starts at asc, so choosing some field's desc marks only
                        // that row, showing desc.
                        val isSelected = (it.asc == selectedSortOrder || it.desc == selectedSortOrder)
                        AssignmentSortOrderDataItem.new(context, it, if (isSelected) selectedSortOrder else it.asc,
                                isSelected, TYPE_SORT_ORDER)
                    })
                    list.add(AssignmentShowOnlyParentDataItem(TranslationUtil.getString(context, R.string.group_assignments),
                            showOnlyParent, TYPE_SHOW_ONLY_PARENT))
                }
            }
        }
    }

    fun selectGroupByItem(identifier: Long) {
        launchOnMain {
            // Only group-by rows are visited. The row whose identifier matches ends up selected
            // and all others are cleared, so an unknown identifier clears every row.
            getDataList({ it is AssignmentGroupByDataItem }, dispatcher){ dataList ->
                dataList.forEach {
                    // Each item is updated with false, and notifyDataChanged is called once after
                    // the loop.
                    updateItem(it.identifier, false){ dataItem ->
                        (dataItem as AssignmentGroupByDataItem).run {
                            isSelected = (dataItem.identifier == identifier)
                            dataItem
                        }
                    }
                }
                notifyDataChanged()
            }
        }
    }

    fun selectSortOrderItem(identifier: Long, sortOrder: SortOrder) {
        launchOnMain {
            getDataList({ it is AssignmentSortOrderDataItem }, dispatcher) { dataList ->
                dataList.forEach { dataItem ->
                    updateItem(dataItem.identifier, false) {
                        (it as AssignmentSortOrderDataItem).run {
                            isSelected = (it.identifier == identifier)
                            // The clicked row takes the given direction, and every other sort row
                            // goes back to its asc value.
                            selectedOrder = if (isSelected) sortOrder else this.sortOrder.asc
                            it
                        }
                    }
                }
                notifyDataChanged()
            }
        }
    }

    fun switchShowOnlyParentItem(identifier: Long, showOnlyParent: Boolean) {
        launchOnMain {
            // Only the one row with this identifier is updated. If that item is not an
            // AssignmentShowOnlyParentDataItem, the cast throws.
            updateItem(identifier) { dataItem ->
                (dataItem as AssignmentShowOnlyParentDataItem).run {
                    isSelected = showOnlyParent
                    dataItem
                }
            }
        }
    }

    fun reset(groupBy: GroupBy, sortOrder: SortOrder, showOnlyParent: Boolean) {
        launchOnMain {
            // Walks every item in one pass and applies the same selection rules as initDataItems
            // to each section. This returns existing rows to the given state without rebuilding
            // the list.
            getDataList(dispatcher = dispatcher) { dataList ->
                dataList.forEach {
                    if (it is AssignmentGroupByDataItem) {
                        updateItem(it.identifier, false) { dataItem ->
                            (dataItem as AssignmentGroupByDataItem).run {
                                isSelected = (this.groupBy == groupBy)
                                dataItem
                            }
                        }
                    }
                    if (it is AssignmentSortOrderDataItem) {
                        updateItem(it.identifier, false) { dataItem ->
                            (dataItem as AssignmentSortOrderDataItem).run {
                                isSelected = (this.sortOrder.asc == sortOrder || this.sortOrder.desc == sortOrder)
                                selectedOrder = if (isSelected) sortOrder else this.sortOrder.asc
                                dataItem
                            }
                        }
                    }
                    if (it is AssignmentShowOnlyParentDataItem) {
                        updateItem(it.identifier, false) { dataItem ->
                            (dataItem as AssignmentShowOnlyParentDataItem).run {
                                isSelected = showOnlyParent
                                dataItem
                            }
                        }
                    }
                }
                // Called once after all in-place updates, as in the select methods.
                notifyDataChanged()
            }
        }
    }

}
