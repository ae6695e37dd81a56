/*
 * Shows a selectable list laid out by a FlexboxLayoutManager, where tapping a row toggles that
 * item's selection by its identifier. Adapter data changes and the search view opening or closing
 * all go through notifyConfirmButton. That method tells a BaseConfirmActivity host whether the
 * saved-state handler has changes. It also passes a callback that hands the changed items to the
 * subclass's onItemsConfirmed.
 */
package si.peldero.facility.common.list.selectable.impl

import android.content.Context
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.BaseUIActivity
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.searchview.MaterialSearchView

abstract class CommonSelectableFragment : FlexListFragment(), MaterialSearchView.SearchViewListener {

	companion object {
		/**
		 * When selectedItems is null the key is left out and an empty Bundle is returned.
		 */
		fun generateArguments(selectedItems: ArrayList<SelectedStateHandler.SavedState>?) = Bundle().apply {
			selectedItems?.let {
				putParcelableArrayList("EXTRA_SELECTED_ITEMS", it)
			}
		}
	}

	override val emptyTextResId: Int = R.string.no_data
	override val showLoadingText: Boolean = true
	/**
	 * Each row tap toggles that item's selection through the adapter's selectExtension, using the
	 * item's identifier.
	 */
	override val adapter = CommonSelectableAdapter {
		selectItem(it.identifier)
	}

	override fun getScrollableView(): ConstraintLayout? = activity?.findViewById(R.id.container)

	override fun getLayoutManager(context: Context): RecyclerView.LayoutManager {
		return FlexboxLayoutManager(context)
	}

	override fun initUI(context: Context, savedInstanceState: Bundle?) {
		(activity as? BaseUIActivity)?.setSearchListener(this)
	}

	override suspend fun onAdapterDataChanged(
		previousDataSize: Int,
		items: List<FlexListAdapter.DataItem>
	) {
		super.onAdapterDataChanged(previousDataSize, items)

		notifyConfirmButton()
	}

	private fun selectItem(identifier: Long) {
		adapter.selectExtension.toggle(identifier)
	}

	override fun onSearchViewShown() {
		notifyConfirmButton()
	}

	override fun onSearchViewClosed() {
		notifyConfirmButton()
	}

	private fun notifyConfirmButton() {
		// Only a resumed fragment updates the button, so calls made while paused or not yet
		// resumed do nothing.
		if (isResumed) {
			(activity as? BaseConfirmActivity)?.notifyConfirmButton(adapter.savedStateHandler.hasChanges()) {
				onItemsConfirmed(adapter.savedStateHandler.changedItems)
			}
		}
	}

	abstract fun onItemsConfirmed(items: ArrayList<SelectedStateHandler.SavedState>)
}
