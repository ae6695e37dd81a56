/*
 * Base fragment that binds a subclass-supplied adapter to a RecyclerView and keeps the empty-state
 * icon, text, arrow and floating action button in step with the adapter's data. onViewCreated
 * looks up the views, attaches the adapter, restores its saved state and registers two listeners:
 * once data is initialised, the saved scroll position is applied and the sort, filter and search
 * subscriptions start; on each data change, the empty message is refreshed. The same refresh, and
 * onResume, switch the AppBarLayout scroll flags of an optional scrollable view. onDestroyView
 * disposes the subscriptions and drops every view reference.
 */
package si.peldero.facility.common.list

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
import com.google.android.material.floatingactionbutton.FloatingActionButton

import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.with
import si.peldero.facility.R
import si.peldero.facility.common.BaseUIFragment
import si.peldero.facility.common.list.FlexListAdapter.DataItem

abstract class FlexListFragment : BaseUIFragment() {

    private var emptyIcon: ImageView? = null
    private var emptyView: TextView? = null
    private var emptyArrow: ImageView? = null
    private var addButton: FloatingActionButton? = null
    private var recycler: RecyclerView? = null

    open val isEmptyArrowVisible: Boolean = false
    open val isFABVisible: Boolean = false
    /**
     * Zero or below means no empty icon, because refreshEmptyMessage shows the icon only when this
     * is above zero.
     */
    open val emptyImageResId: Int = 0
    open val emptyTextResId = R.string.no_data
    open val noMatchTextResId = R.string.no_match_filter
    override val isSearchable: Boolean = true

    open val showLoadingText: Boolean = false

    /**
     * Read from onViewCreated onward, so a subclass must be able to supply it by then; it also
     * outlives the view, which is why onDestroyView detaches it from the RecyclerView.
     */
    abstract val adapter: FlexListAdapter<*, *>
    override fun getLayoutId() = R.layout.fragment_flex_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        emptyIcon = view.findViewById(R.id.empty_icon)
        emptyView = view.findViewById(R.id.empty_view)
        emptyArrow = view.findViewById(R.id.empty_arrow)

        // The nullable lookup lets layouts without an add_fab view work; the click is routed to
        // the overridable onFABClicked.
        addButton = view.findViewById<FloatingActionButton?>(R.id.add_fab)?.also {
            it.setOnClickListener { onFABClicked() }
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Subclass hooks run here before recycler is assigned, so getScrollPosition and
        // scrollToPosition still do nothing while inside onRecyclerViewCreated.
        onRecyclerViewCreated(recyclerView)
        recycler = recyclerView
        if (savedInstanceState != null)
            adapter.onRestoreInstanceState(savedInstanceState)

        // The closure captures savedInstanceState, so the scroll position is restored only when
        // data first arrives, not when the list is still empty.
        adapter.onInitDataListener = {
            savedInstanceState?.getParcelable<ScrollPosition>(SCROLL_POSITION_KEY)?.also { position ->
                scrollToPosition(position)
            }

            sortSubscribe()
            filterSubscribe()
            searchSubscribe()
        }

        adapter.onDataChangeListener = { size, data ->
            onAdapterDataChanged(size, data)
        }
        // Starts in the loading state with size 0: icon and arrow hidden, loading text shown only
        // if showLoadingText, and the FAB invisible.
        refreshEmptyMessage(true)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        applyScrollingBehaviour()
    }

    // Sets the AppBarLayout scroll flags of getScrollableView() to SCROLL_FLAG_NO_SCROLL while the adapter
    // is empty, otherwise to getScrollFlags(). Also called in onResume() and from refreshEmptyMessage().
    private fun applyScrollingBehaviour() {
        getScrollableView()?.run {
            (layoutParams as? AppBarLayout.LayoutParams)?.also { currentLayoutParams ->
                val flags =
                    if (adapter.itemCount == 0) SCROLL_FLAG_NO_SCROLL else getScrollFlags()
                // Reassigning layoutParams asks for a new layout, so it is done only when the
                // flags really change.
                if (flags != currentLayoutParams.scrollFlags) {
                    currentLayoutParams.scrollFlags = flags
                    layoutParams = currentLayoutParams
                }
            }
        }
    }

    /**
     * Overrides must call super or refresh the empty views themselves, or the empty state stays as
     * it was.
     */
    open suspend fun onAdapterDataChanged(
        size: Int,
        data: List<DataItem>
    ) {
        refreshEmptyMessage(size = size)
    }

    override fun onNewSort() {
        adapter.notifyDataChanged()
    }

    override fun onNewGroupBy() { /*nop*/
    }

    override fun onNewFilter() {
        adapter.notifyDataChanged()
    }

    override fun onNewSearch(searchText: String) {
        adapter.filterData(searchText)
    }

    open fun onRecyclerViewCreated(recyclerView: RecyclerView) {
        recyclerView.adapter = adapter
        recyclerView.layoutManager = getLayoutManager(requireContext())
    }

    /**
     * Example: size 0, no search or filter, not loading, emptyImageResId above zero and
     * isFABVisible true gives the icon, the emptyTextResId text and the arrow. The same with a
     * search active hides the icon and arrow and shows the noMatchTextResId text instead.
     */
    open fun refreshEmptyMessage(showLoading: Boolean = false, size: Int = 0) {
        emptyIcon?.apply {
            visibility =
                if (!isSearchActive() && !isFilterActive() && size == 0 && !showLoading && emptyImageResId > 0) {
                    setImageResource(emptyImageResId)
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
        emptyView?.apply {
            visibility = if (size == 0) {
                if (showLoading) {
                    if (showLoadingText) {
                        text = TranslationUtil.getString(context, R.string.loading)
                        View.VISIBLE
                    } else View.GONE
                } else {
                    val noDataResId =
                        if (!isSearchActive() && !isFilterActive()) emptyTextResId else noMatchTextResId
                    text = TranslationUtil.getString(context, noDataResId)
                    View.VISIBLE
                }
            } else {
                View.GONE
            }
        }
        emptyArrow?.apply {
            visibility =
                if (!isSearchActive() && !isFilterActive() && (isFABVisible || isEmptyArrowVisible) && size == 0 && !showLoading) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
        addButton?.apply {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            visibility = when {
                (!isFABVisible || showLoading) -> View.INVISIBLE
                else -> View.VISIBLE
            }
        }
        // Before resume the flags are left alone, since onResume applies them; the flags follow
        // adapter.itemCount, not the size argument.
        if (isResumed) {
            applyScrollingBehaviour()
        }
    }

    open fun getLayoutManager(context: Context): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    open fun onFABClicked() { /*nop*/
    }

    override fun onSaveInstanceState(outState: Bundle) {
        adapter.onSaveInstanceState(outState)
        // A null position is stored when there is no recycler, and the restore in onViewCreated
        // then skips scrolling.
        outState.putParcelable(SCROLL_POSITION_KEY, getScrollPosition())
        super.onSaveInstanceState(outState)
    }

    fun getScrollPosition(moveToDefault: Boolean = true) =
        recycler?.getScrollPosition(moveToDefault)

    fun scrollToPosition(position: ScrollPosition) = recycler?.scrollToPosition(position)

    override fun onDestroyView() {
        sortDispose()
        filterDispose()
        searchDispose()
        emptyIcon?.setImageDrawable(null)
        emptyIcon = null
        emptyView?.text = null
        emptyView = null
        emptyArrow?.setImageDrawable(null)
        emptyArrow = null
        addButton = null
        // Unhooks the adapter so the destroyed view hierarchy is no longer referenced from it.
        recycler?.adapter = null
        recycler = null
        super.onDestroyView()
    }

    // Returns the view whose AppBarLayout scroll flags are switched depending on whether the adapter is empty.
    // This is useful when the list is located in a nested layout, e.g. the view hierarchy
    // CoordinatorLayout -> AppBarLayout -> (TabLayout, NestedScrollView containing RecyclerView).
    // While the adapter is empty, the scroll flags of the returned view are set to 0.
    open fun getScrollableView(): ViewGroup? {
        return null
    }

    /**
     * The flags used while the adapter has items; subclasses may override them.
     */
    open fun getScrollFlags() =
        (SCROLL_FLAG_SCROLL with SCROLL_FLAG_ENTER_ALWAYS) with SCROLL_FLAG_SNAP

    companion object {
        private const val SCROLL_POSITION_KEY = "flex_list_fragment_scroll_position"
    }
}
