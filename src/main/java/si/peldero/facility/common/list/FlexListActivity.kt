/*
 * Base screen that shows a FlexListAdapter in a RecyclerView and keeps an empty-state TextView in
 * step with the adapter's item count. onCreate wires up the list and registers the adapter
 * callbacks. It then shows the loading state before search is set up. Sort and search requests
 * first update the adapter, then go on to the base activity. The empty text becomes a no-match
 * message while search or filter is active.
 */
package si.peldero.facility.common.list

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseUIActivity

/**
 * Base activity showing a [FlexListAdapter] in a RecyclerView with an empty-state message
 */
abstract class FlexListActivity : BaseUIActivity() {


    abstract val adapter: FlexListAdapter<out FlexListAdapter.DataItem, *>


    private var emptyView: TextView? = null

    @Suppress("MemberVisibilityCanBePrivate")
    open val showLoadingText: Boolean
        get() = false

    @get:StringRes
    open val emptyTextResId: Int
        get() = R.string.no_data

    @get:StringRes
    open val noMatchTextResId: Int
        get() = R.string.no_match_filter



       override val isSearchable: Boolean = true



    override  fun showFilter() {

    }

    override  fun showSort(anchor: View) {

    }

    override fun showGroupBy(anchor: View) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        emptyView = findViewById(R.id.text_empty)

        val recyclerView = findViewById<RecyclerView>(R.id.list)
        if (recyclerView != null) {
            with(recyclerView) {
                // The this@FlexListActivity label is needed because, inside with(), a bare adapter
                // would mean the RecyclerView's own property.
                adapter = this@FlexListActivity.adapter
                layoutManager = getLayoutManager(this@FlexListActivity)
            }
        }

        // The sort, filter and search observable methods are called only after the adapter reports
        // that its data has been initialised.
        adapter.onInitDataListener = {
            sortObservable()
            filterObservable()
            searchObservable()

        }


        adapter.onDataChangeListener = { itemCount, _ ->
            onAdapterDataChanged(itemCount)
        }
        // The screen starts in the loading state with zero items, so the empty view is hidden
        // unless showLoadingText is true, in which case it shows the loading string.
        refreshEmptyMessage(true)

        initSearch()
    }

    override fun sort() {
       adapter.notifyDataChanged()
        super.sort()
    }

    override fun search(searchText: String) {
        adapter.filterData(searchText)

        super.search(searchText)
    }

    /**
     * @return LayoutManager that needs to be set on RecyclerView at onCreate of this Activity
     */
    open fun getLayoutManager(context: Context): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    /**
     * Called whenever adapter data changes
     * @param itemCount length of adapter data
     */
    open fun onAdapterDataChanged(itemCount: Int) {
        // Only the count is passed, so isLoading defaults to false and an empty list shows the
        // empty or no-match text.
        refreshEmptyMessage(itemCount = itemCount)
    }

    /**
     * @param isLoading call this if you're loading data to display loading text
     * @param itemCount current data size of the adapter
     */
    open fun refreshEmptyMessage(isLoading: Boolean = false, itemCount: Int = 0) {
        emptyView?.apply {
            visibility = View.VISIBLE
            // For example, with itemCount 0, not loading and search active, the view shows
            // noMatchTextResId; with itemCount 3, the view is hidden whether or not data is
            // loading.
            if (itemCount == 0) {
                if (!isLoading)
                    text = TranslationUtil.getString(context, if (isSearchActive() || isFilterActive()) noMatchTextResId else emptyTextResId)
                else if (!showLoadingText)
                    visibility = View.GONE
                else
                    text = TranslationUtil.getString(context, R.string.loading)
            } else
                visibility = View.GONE
        }
    }

    override fun onDestroy() {

        emptyView?.text = null        //avoid memory leaks
        emptyView = null

        super.onDestroy()
    }


}
