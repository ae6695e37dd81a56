/*
 * Base fragment for a flex list whose parent rows expand into selectable child rows; subclasses
 * receive the confirmed selection through onItemsConfirmed. The adapter's click and check
 * callbacks lead to the adapter's select extension or to its toggleParent. After a data change, or
 * when the search view opens or closes, notifyConfirmButton passes the hosting BaseConfirmActivity
 * two things: whether the saved-state handler has changes, and a callback that hands the changed
 * items to onItemsConfirmed. Search events only arrive once initUI has registered the fragment
 * with a BaseUIActivity host.
 */
package si.peldero.facility.common.list.selectable.impl.expandable

import android.content.Context
import android.os.Bundle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import java.util.ArrayList
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.BaseUIActivity
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.searchview.MaterialSearchView

abstract class CommonExpandableSelectableFragment : FlexListFragment(), MaterialSearchView.SearchViewListener {

    /**
     * Clicking a parent row expands or collapses it through the adapter. A parent checkbox selects
     * by identifier with a checked value that may be null. Clicking a child flips that one child's
     * selection.
     */
    override val adapter: CommonExpandableSelectableAdapter = CommonExpandableSelectableAdapter(
        onParentClickListener = { item, parentViewHolder ->
            toggleItem(item, parentViewHolder)
        },
        onParentCheckListener = { item, checked -> toggleParentSelection(item.identifier, checked) },
        onChildClickListener = { item -> toggleChildSelection(item.identifier) })

    override val emptyTextResId: Int = R.string.no_data

    override val showLoadingText: Boolean = true

    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager {
        return FlexboxLayoutManager(context)
    }

    abstract fun onItemsConfirmed(data: ArrayList<SelectedStateHandler.SavedState>)

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        (activity as? BaseUIActivity)?.setSearchListener(this)

    }

    private fun toggleParentSelection(id: Long, checked: Boolean?) {
        // The nullable checked value goes to toggleParent unchanged.
        return adapter.selectExtension.toggleParent(id, checked)
    }

    private fun toggleChildSelection(id: Long) {
        return adapter.selectExtension.toggle(id)
    }

    private fun toggleItem(
        item: CommonSelectableParentDataItem,
        parentViewHolder: CommonSelectableParentViewHolder
    ) {
        return adapter.toggleParent(item, parentViewHolder)
    }

    override suspend fun onAdapterDataChanged(
        itemCount: Int,
        items: List<FlexListAdapter.DataItem>
    ) {
        super.onAdapterDataChanged(itemCount, items)
        // Runs after the base handling so the confirm button reflects the refreshed adapter
        // contents.
        notifyConfirmButton()
    }

    override fun onSearchViewShown() = notifyConfirmButton()

    override fun onSearchViewClosed() = notifyConfirmButton()

    override fun getScrollableView(): CoordinatorLayout? {
        return activity?.findViewById(R.id.flexListCoordinatorLayout)
    }

    private fun notifyConfirmButton() {
        // Events that arrive while the fragment is not resumed leave the activity's confirm button
        // untouched.
        if (!isResumed) return
        (activity as? BaseConfirmActivity)?.notifyConfirmButton(adapter.savedStateHandler.hasChanges()) {
            // The lambda body runs only when invoked, so changedItems is read at confirm time
            // rather than when the button state is set.
            onItemsConfirmed(adapter.savedStateHandler.changedItems)
        }
    }

    companion object {
        /**
         * The list goes in under EXTRA_SELECTED_ITEMS only when it is non-null; passing null
         * yields an empty Bundle.
         */
        fun generateArguments(selectedItems: ArrayList<SelectedStateHandler.SavedState>?): Bundle {
            Bundle().apply {
                if (selectedItems != null) putParcelableArrayList(
                    "EXTRA_SELECTED_ITEMS",
                    selectedItems
                )
            }.also {
                return it
            }
        }
    }
}
