/*
 * Lets the user pick a grouping, a sort order and a parent-only flag from a two-column grid list,
 * and hands the chosen values back on request. The three choices live in fields of the fragment,
 * and initUI fills them from saved state, else from the arguments, else from the presenter
 * defaults, before seeding the adapter with them. Adapter click callbacks overwrite a field and
 * then ask the adapter to redraw its selection. That makes the fields the values that onConfirm
 * reports and onSaveInstanceState writes out, and reset returns fields and adapter to the
 * defaults.
 */
package si.peldero.facility.tasks.group

import android.content.Context
import android.os.Bundle

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.tasks.AssignmentsPresenter

class AssignmentGroupFragment : FlexListFragment() {

    companion object {

        private const val EXTRA_GROUP_BY = "EXTRA_GROUP_BY"
        private const val EXTRA_SORT_ORDER = "EXTRA_SORT_ORDER"
        private const val EXTRA_SHOW_ONLY_PARENT = "EXTRA_SHOW_ONLY_PARENT"

        /**
         * Writes the three values under the same keys that initUI reads, so a new fragment starts
         * with this selection unless saved state overrides it.
         */
        fun generateArguments(
            groupBy: AssignmentsPresenter.GroupBy,
            sortOrder: AssignmentsPresenter.SortOrder,
            showOnlyParent: Boolean,
        ): Bundle = Bundle().apply {
            putSerializable(EXTRA_GROUP_BY, groupBy)
            putSerializable(EXTRA_SORT_ORDER, sortOrder)
            putBoolean(EXTRA_SHOW_ONLY_PARENT, showOnlyParent)
        }
    }

    private var selectedGroupBy: AssignmentsPresenter.GroupBy = AssignmentsPresenter.GROUP_BY_DEFAULT
    private var selectedSortOrder: AssignmentsPresenter.SortOrder = AssignmentsPresenter.SORT_ORDER_DEFAULT
    private var shouldShowOnlyParent: Boolean = true

    override val emptyTextResId: Int = R.string.no_data

    override var showLoadingText = true

    /**
     * Each callback stores the new value first and then lets the adapter change which row looks
     * selected, with the id naming the clicked row.
     */
    override val adapter: AssignmentGroupAdapter = AssignmentGroupAdapter(
        onGroupByItemClickListener = { id, groupBy ->
            selectedGroupBy = groupBy
            selectGroupByItem(id)
        },
        onSortOrderItemClickListener = { id, sortOrder ->
            selectedSortOrder = sortOrder
            selectSortOrderItem(id, sortOrder)
        },
        onShowOnlyParentItemClickListener = { id, showOnlyParent ->
            shouldShowOnlyParent = showOnlyParent
            switchShowOnlyParentItem(id, showOnlyParent)
        },
    )

    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager {
        // With two spans per row, two consecutive type-1 items share one row, and a lone one
        // leaves the right column empty.
        val layoutManager = GridLayoutManager(context, 2)
        // Items of view type 1 take a single column, all others span the full row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = if (adapter.getItemViewType(position) != 1) 2 else 1
        }
        return layoutManager
    }

    override fun initUI(
        context: Context,
        savedInstanceState: Bundle?,
    ) {
        // Sources are tried as saved state, then arguments, then default, and a missing or wrongly
        // typed value makes as? yield null and falls through to the next source.
        selectedGroupBy = savedInstanceState?.getSerializable(EXTRA_GROUP_BY) as? AssignmentsPresenter.GroupBy
            ?: arguments?.getSerializable(EXTRA_GROUP_BY) as? AssignmentsPresenter.GroupBy
                    ?: AssignmentsPresenter.GROUP_BY_DEFAULT

        selectedSortOrder = savedInstanceState?.getSerializable(EXTRA_SORT_ORDER) as? AssignmentsPresenter.SortOrder
            ?: arguments?.getSerializable(EXTRA_SORT_ORDER) as? AssignmentsPresenter.SortOrder
                    ?: AssignmentsPresenter.SORT_ORDER_DEFAULT

        // getBoolean never returns null, so once saved state exists its value wins, or true if the
        // key is absent, and the arguments are not read.
        shouldShowOnlyParent = savedInstanceState?.getBoolean(EXTRA_SHOW_ONLY_PARENT, true)
            ?: arguments?.getBoolean(EXTRA_SHOW_ONLY_PARENT, true)
                    ?: true

        adapter.initDataItems(
            context = context,
            savedInstanceState = savedInstanceState,
            selectedGroupBy = selectedGroupBy,
            selectedSortOrder = selectedSortOrder,
            showOnlyParent = shouldShowOnlyParent,
        )
    }

    /**
     * These use the same keys as the arguments, so initUI prefers these values after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_GROUP_BY, selectedGroupBy)
        outState.putSerializable(EXTRA_SORT_ORDER, selectedSortOrder)
        outState.putBoolean(EXTRA_SHOW_ONLY_PARENT, shouldShowOnlyParent)
    }

    fun reset() {
        selectedGroupBy = AssignmentsPresenter.GROUP_BY_DEFAULT
        selectedSortOrder = AssignmentsPresenter.SORT_ORDER_DEFAULT
        shouldShowOnlyParent = true
        adapter.reset(selectedGroupBy, selectedSortOrder, shouldShowOnlyParent)
    }

    /**
     * Passes the current selection straight to the caller, and nothing is stored or applied here.
     */
    fun onConfirm(
        confirmBlock: (
            groupBy: AssignmentsPresenter.GroupBy,
            sortOrder: AssignmentsPresenter.SortOrder,
            shouldShowOnlyParent: Boolean,
        ) -> Unit,
    ) {
        confirmBlock(selectedGroupBy, selectedSortOrder, shouldShowOnlyParent)
    }

    private fun selectGroupByItem(id: Long) {
        adapter.selectGroupByItem(id)
    }

    private fun selectSortOrderItem(id: Long, sortOrder: AssignmentsPresenter.SortOrder) {
        adapter.selectSortOrderItem(id, sortOrder)
    }

    private fun switchShowOnlyParentItem(id: Long, shouldShowOnlyParent: Boolean) {
        adapter.switchShowOnlyParentItem(id, shouldShowOnlyParent)
    }
}
