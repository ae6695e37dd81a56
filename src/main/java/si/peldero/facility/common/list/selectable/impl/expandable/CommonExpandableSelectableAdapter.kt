/*
 * Adapts a two-level list of selectable parents and children to the Flex expandable list base. It
 * supplies the view holders, layouts and optional sort and filter hooks, plus a selection
 * extension that keeps one item selected at a time and lets it be cleared. Two saved-state
 * handlers are registered at construction: one records selected children by id, the other records
 * expanded parents by id. During filtering, each parent's three-state check is worked out again
 * from its visible children. Loading goes through launchOnMain into initParentItems.
 */
package si.peldero.facility.common.list.selectable.impl.expandable

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import java.util.Comparator
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexExpandableListAdapter
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.extension.SelectExpandableExtension
import si.peldero.facility.common.list.saved_state.CommonExpandedStateHandler
import si.peldero.facility.common.list.saved_state.SavedStateHandler
import si.peldero.facility.common.list.saved_state.SelectedStateHandler

class CommonExpandableSelectableAdapter(
    private val onParentClickListener: ((CommonSelectableParentDataItem, CommonSelectableParentViewHolder) -> Unit),
    private val onParentCheckListener: (CommonSelectableParentDataItem, Boolean?) -> Unit,
    private val onChildClickListener: ((CommonSelectableChildDataItem) -> Unit)
) : FlexExpandableListAdapter<CommonSelectableParentDataItem, CommonSelectableParentViewHolder, CommonSelectableChildDataItem, CommonSelectableChildViewHolder>() {

    private var parentSortComparator: Comparator<CommonSelectableParentDataItem>? = null
    private var childSortComparator: Comparator<CommonSelectableChildDataItem>? = null

    private var parentFilterPredicate: ((CommonSelectableParentDataItem) -> Boolean)? = null
    private var childFilterPredicate: ((CommonSelectableChildDataItem) -> Boolean)? = null

    val selectExtension =
        SelectExpandableExtension<CommonSelectableParentDataItem, CommonSelectableChildDataItem>(
            this,
            multiSelectEnabled = false,
            allowDeselection = true,
        )

    /**
     * The transformer returns null for anything that is not a child, so only child selection is
     * saved. The title is stored, but matching on restore compares only the id.
     */
    val savedStateHandler = SelectedStateHandler<FlexListAdapter.DataItem>(
        transformer = { if (it is CommonSelectableChildDataItem) SelectedStateHandler.SavedState(it.id, it.title) else null },
        matcher = { savedState, dataItem -> dataItem is CommonSelectableChildDataItem && savedState.id == dataItem.id })

    private val expandedSavedHandler = CommonExpandedStateHandler<CommonSelectableParentDataItem>(
        transformer = { CommonExpandedStateHandler.SavedState(it.id) },
        matcher = { savedState, dataItem -> savedState.id == dataItem.id },
    )

    init {
        addSavedSateHandler(savedStateHandler as SavedStateHandler<FlexListAdapter.DataItem, Parcelable>)
        addSavedSateHandler(expandedSavedHandler as SavedStateHandler<FlexListAdapter.DataItem, Parcelable>)
    }

    override fun updateFilteringParentDataItem(
        parentDataItem: CommonSelectableParentDataItem,
        childDataList: List<CommonSelectableChildDataItem>
    ): CommonSelectableParentDataItem {
        // Three-state result: all children selected gives true, none gives false, and a mix gives
        // null. For example, one selected and one unselected child give null. An empty list gives
        // true, because all is true on no elements.
        val isChecked = when {
            childDataList.all { it.isSelected } -> true
            childDataList.none { it.isSelected } -> false
            else -> null
        }

        // A differing state is written onto the result of copyDataItem rather than onto
        // parentDataItem. When the state is the same, the base implementation decides the result.
        return if (parentDataItem.isChecked != isChecked) {
            val updatedParentDataItem =
                parentDataItem.copyDataItem() as CommonSelectableParentDataItem
            updatedParentDataItem.isChecked = isChecked
            updatedParentDataItem
        } else {
            super.updateFilteringParentDataItem(parentDataItem, childDataList)
        }
    }

    override fun getParentViewHolder(
        view: View,
        parentViewType: Int
    ): CommonSelectableParentViewHolder {
        // parentViewType is ignored, so every parent uses the same holder and listeners, and the
        // same holds for children.
        return CommonSelectableParentViewHolder(view, onParentClickListener, onParentCheckListener)
    }

    override fun getChildViewHolder(
        view: View,
        childViewType: Int
    ): CommonSelectableChildViewHolder {
        return CommonSelectableChildViewHolder(view, onChildClickListener)
    }

    override fun getParentSortComparator() = parentSortComparator

    override fun getChildSortComparator() = childSortComparator

    override fun getParentFilterPredicate() = parentFilterPredicate

    override fun getChildFilterPredicate() = childFilterPredicate

    fun initParentDataItems(savedInstanceState: Bundle?, dataList: () -> List<CommonSelectableParentDataItem>) {
        // dataList is called inside the launched block, not when initParentDataItems is called.
        launchOnMain { initParentItems(savedInstanceState) { dataList() } }
    }

    override fun getChildLayoutRes(childViewType: Int) = R.layout.common_selectable_child_item

    override fun getParentLayoutRes(parentViewType: Int) = R.layout.common_selectable_parent_item
}
