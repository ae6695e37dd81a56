/*
 * Shows spaces in a three-column grid where the user toggles selections and, except in storage
 * mode, adds custom spaces by name. The first call is injectDependencies, which sets the presenter
 * and attaches the view. Next, initUI registers for search events and asks the presenter to load
 * spaces. The presenter answers through showData, which seeds the adapter with the loaded map, the
 * selections passed in the arguments and any saved state. Each data change or search open or close
 * refreshes the host's confirm button, whose action hands the changed items to onSpacesConfirmed
 * in the subclass.
 */
package si.peldero.facility.common.list.selectable.impl.space

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import si.peldero.common.models.Settings
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceWrapper
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.generateUUID
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.BaseUIActivity
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.common.list.selectable.impl.CustomSelectableDataItem
import si.peldero.facility.searchview.MaterialSearchView
import si.peldero.facility.util.hideKeyboard

abstract class SelectSpacesFragment : FlexListFragment(), SelectSpacesContract.View, MaterialSearchView.SearchViewListener {

    lateinit var presenter: SelectSpacesPresenter

    /**
     * Null when generateArguments got null spaces, because the key is then never written;
     * requireArguments throws if the fragment has no arguments at all.
     */
    private val initialSelectedSpaces get() =
        requireArguments().getParcelableArrayList<SpaceWrapper>(EXTRA_SELECTED_SPACES)

    private val isTypeStorage get() = requireArguments().getBoolean(EXTRA_IS_TYPE_STORAGE)

    /**
     * Adapter callbacks route back into this fragment; the last one reports false when the host is
     * missing or is not a BaseUIActivity.
     */
    override val adapter: SelectSpacesAdapter = SelectSpacesAdapter(
        { selectSpace(it) },
        { addCustomSpaceItem(it) },
        { openNewCustomSpaceItem() },
        { closeNewCustomSpaceItem() },
        { (activity as? BaseUIActivity)?.isSearchOpen() ?: false }
    )

    override val emptyTextResId: Int
        get() = R.string.no_data

    override val showLoadingText: Boolean
        get() = true

    override fun getLayoutManager(context: Context): GridLayoutManager {
        return GridLayoutManager(context, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // View types 1, 2 and 3 take the whole row
                    return when (adapter.getItemViewType(position)) {
                        // All other types fill one of the three cells, so three ordinary spaces
                        // share a row.
                        1, 2, 3 -> 3
                        else -> 1
                    }
                }
            }
        }
    }

    override fun injectDependencies() {
        // The presenter is lateinit and only assigned by this inject call, so attachView must come
        // after it.
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        val activity = activity
        if (activity is BaseUIActivity) {
            activity.setSearchListener(this)
        }

        // Storage mode hides the option to add custom spaces.
        adapter.allowCustomItems = !isTypeStorage

        presenter.loadSpaces(savedInstanceState)
    }

    override fun showData(loadedSpaceMap: Map<Long, Space>, savedInstanceState: Bundle?) {
        // If the fragment is detached, the loaded data is dropped.
        val context = context ?: return
        adapter.initSpaceItems(
            context,
            if(isTypeStorage) Settings.storage_spaces_lang else Settings.spaces_lang,
            initialSelectedSpaces,
            loadedSpaceMap,
            savedInstanceState
        )
    }

    override suspend fun onAdapterDataChanged(itemCount: Int, dataList: List<FlexListAdapter.DataItem>) {
        super.onAdapterDataChanged(itemCount, dataList)
        // Keeps the confirm button's enabled state in step with hasChanges after every list
        // update.
        notifyConfirmButton()
    }

    override fun onSearchViewShown() {
        if (isResumed) {
            // Collapses the new-custom-space row while searching, but only when the fragment is
            // resumed.
            adapter.switchNewCustomSpaceItem(isAddCustomTagOpened = false)
        }
        notifyConfirmButton()
    }

    override fun onSearchViewClosed() {
        if (isResumed) {
            launchOnMain {
                // The position is read before the refresh, and is restored only if it was 0, so a
                // list at the top stays at the top.
                val scrollPos = getScrollPosition(false)

                adapter.notifyDataChanged {
                    if (scrollPos != null && scrollPos.position == 0) scrollToPosition(scrollPos)
                }
            }
        }
        notifyConfirmButton()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun getScrollableView(): ConstraintLayout? {
        return activity?.findViewById(R.id.llayContainer)
    }

    private fun selectSpace(id: Long) {
        // Selection is keyed by space id, so toggling the same id twice restores the original
        // state.
        adapter.selectExtension.toggle(id)
    }

    private fun addCustomSpaceItem(name: String) {
        launchOnMain {
            adapter.getDataList(onLoaded = { list ->
                val itemExists = list.any { item ->
                    item is CustomSelectableDataItem && item.title == name
                }
                if (!itemExists) {
                    hideKeyboard()
                    // A new UUID identifies the custom item; the keyboard is hidden only when the
                    // item is actually added.
                    adapter.addCustomSpaceItem(generateUUID(), name)
                } else {
                    context?.let {
                        Toast.makeText(
                            it,
                            TranslationUtil.getString(it, R.string.sc_addon_item_already_exists),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
        }
    }

    private fun openNewCustomSpaceItem() {
        adapter.switchNewCustomSpaceItem(true)
    }

    private fun closeNewCustomSpaceItem() {
        adapter.switchNewCustomSpaceItem(false)
    }

    private fun notifyConfirmButton() {
        // Nothing happens unless the fragment is resumed and hosted by a BaseConfirmActivity.
        if (isResumed) {
            val activity = activity
            if (activity is BaseConfirmActivity) {
                activity.notifyConfirmButton(adapter.savedSateHandler.hasChanges()) {
                    // The lambda reads changedItems when the user confirms, not when the button is
                    // set up.
                    onSpacesConfirmed(adapter.savedSateHandler.changedItems)
                }
            }
        }
    }

    abstract fun onSpacesConfirmed(spaces: ArrayList<SpaceWrapper>)

    companion object {
        private const val EXTRA_SELECTED_SPACES = "EXTRA_SELECTED_SPACES"
        private const val EXTRA_IS_TYPE_STORAGE = "EXTRA_IS_TYPE_STORAGE"

        // Passing null spaces leaves out the selection key; isTypeStorage defaults to false, which
        // selects the regular spaces language list.
        fun generateArguments(spaces: ArrayList<SpaceWrapper>?, isTypeStorage: Boolean = false): Bundle {
            return Bundle().apply {
                if (spaces != null) {
                    putParcelableArrayList(EXTRA_SELECTED_SPACES, spaces)
                }
                putBoolean(EXTRA_IS_TYPE_STORAGE, isTypeStorage)
            }
        }
    }

}
