/*
 * Base activity that turns list toolbar actions (sort, filter, group-by, search) into Rx streams
 * for screens to listen to. Subclasses switch features on through the open flags, and
 * onCreateOptionsMenu builds and tints the menu from them. Clicks call showSort or showGroupBy,
 * and search text changes go through search() into relays exposed by the *Observable methods.
 * initSearch must run before the menu is created, or the search item stays hidden. The current
 * query survives recreation through the saved instance state.
 */
package si.peldero.facility.common

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FilterObservable
import si.peldero.facility.common.list.GroupByObservable
import si.peldero.facility.common.list.SearchObservable
import si.peldero.facility.common.list.SortObservable
import si.peldero.facility.searchview.MaterialSearchView
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setImageTint

abstract class BaseUIActivity : FirestoreActivity(), SortObservable, FilterObservable,
    GroupByObservable, SearchObservable, MaterialSearchView.OnQueryTextListener, MaterialSearchView.SearchViewListener {

    /**
     * PublishRelay does not replay, so only subscribers present at the time of an emission receive
     * it, and a relay never ends with an error.
     */
    private val sortRelay: PublishRelay<Boolean> = PublishRelay.create()
    private val filterRelay: PublishRelay<Boolean> = PublishRelay.create()
    private val groupByRelay: PublishRelay<Boolean> = PublishRelay.create()
    private val searchRelay: PublishRelay<String> = PublishRelay.create()

    open var isSortable = false
    open var isFilterable = false
    open var canGroupBy = false
    open val isSearchable = false

    abstract fun showSort(anchorView: View)

    open fun isSortActive(): Boolean = false

    override fun sort() {
        sortRelay.accept(true)
    }

    override fun isFilterActive(): Boolean = false

    open fun filter() {
        filterRelay.accept(true)
    }

    abstract fun showGroupBy(anchorView: View)

    open fun isGroupByActive(): Boolean = false

    open fun groupBy() {
        groupByRelay.accept(true)
    }

    open fun search(searchText: String) {
        searchRelay.accept(searchText)
    }

    /**
     * Example: a searchable screen with searchText "" or null reports false, so an emptied query
     * counts as no search.
     */
    override fun isSearchActive(): Boolean {
        return isSearchable && !searchText.isNullOrEmpty()
    }

    override fun sortObservable(): Observable<Boolean> {
        return sortRelay
    }

    override fun filterObservable(): Observable<Boolean> {
        return filterRelay
    }

    override fun groupByObservable(): Observable<Boolean> {
        return groupByRelay
    }

    override fun searchObservable(): Observable<String> {
        return searchRelay
    }

    private var searchText: String? = null
    private var searchView: MaterialSearchView? = null

    open fun initSearch() {
        searchView = findViewById(R.id.searchView)
        searchView?.hint = TranslationUtil.getString(this, R.string.search_placeholder)
        searchView?.setOnSearchViewListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restored before super.onCreate so that anything super.onCreate triggers already sees the
        // saved query.
        searchText = savedInstanceState?.getString(EXTRA_UI_ACTIVITY_SEARCH_TEXT)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // With no feature enabled nothing is inflated and the default menu handling is used.
        if (menu == null || !(isSearchable || isSortable || isFilterable || canGroupBy)) return super.onCreateOptionsMenu(
            menu
        )
        menuInflater.inflate(R.menu.main_search_menu, menu)
        // Inactive icons get the white tint, while sort, filter and group-by switch to red when
        // their is*Active check returns true.
        val tintColor = ContextCompat.getColor(this, R.color.bg_white)

        val sortMenuItem = menu.findItem(R.id.sort)
        if (isSortable) {
            // Sort and group-by use custom action views, so their clicks go to the click listener
            // with the view as popup anchor and never reach onOptionsItemSelected.
            sortMenuItem.setActionView(R.layout.menu_item_sort)
            sortMenuItem.actionView.findViewById<ImageView>(R.id.menu_sort_icon)
                .setImageTint(if (isSortActive()) ContextCompat.getColor(this, R.color.red) else tintColor)
            sortMenuItem.actionView.setOnClickListener { view -> showSort(view) }
        }
        sortMenuItem.isVisible = isSortable

        val filterMenuItem = menu.findItem(R.id.filter)
        if (isFilterable) {
            // Filter keeps the plain menu icon, so its tap is handled in onOptionsItemSelected
            // instead.
            filterMenuItem.icon.setTint(if (isFilterActive()) ContextCompat.getColor(this, R.color.red) else tintColor)
        }
        filterMenuItem.isVisible = isFilterable

        val groupByMenu = menu.findItem(R.id.groupBy)
        if (canGroupBy) {
            groupByMenu.setActionView(R.layout.menu_item_group_by)
            groupByMenu.actionView.findViewById<ImageView>(R.id.menu_group_by_icon)
                .setImageTint(if (isGroupByActive()) ContextCompat.getColor(this, R.color.red) else tintColor)
            groupByMenu.actionView.setOnClickListener { view -> showGroupBy(view) }
        }
        groupByMenu.isVisible = canGroupBy

        val searchMenuItem = menu.findItem(R.id.search)
        // searchView is only set by initSearch, so without that call the search item is hidden
        // even on a searchable screen.
        if (isSearchable && searchView != null) {
            searchMenuItem.icon.setTint(tintColor)
            searchView?.setMenuItem(searchMenuItem)
            searchView?.setVoiceSearch(true)
            searchView?.setOnQueryTextListener(this)
        }
        searchMenuItem.isVisible = isSearchable && searchView != null

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the filter item is handled here, because sort and group-by clicks are consumed by
        // their action views.
        if (item.itemId == R.id.filter) {
            showFilter()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // The text is stored before emitting so that isSearchActive and the saved state match what
        // subscribers just received.
        searchText = newText
        search(newText)
        return false
    }

    override fun onSearchViewShown() {
    }

    override fun onSearchViewClosed() {
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The query is saved after super.onSaveInstanceState and read back in onCreate under the
        // same key.
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_UI_ACTIVITY_SEARCH_TEXT, searchText)
    }

    override fun onDestroy() {
        // Dropping the view reference makes later calls to isSearchOpen, setSearchListener and
        // closeSearch do nothing.
        searchView = null
        searchText = null
        super.onDestroy()
    }

    fun isSearchOpen(): Boolean {
        return searchView?.isSearchOpen == true
    }

    fun setSearchListener(listener: MaterialSearchView.SearchViewListener) {
        searchView?.setOnSearchViewListener(listener)
    }

    /**
     * Returns true when an open search was closed, so the caller can treat the back press as
     * consumed.
     */
    fun closeSearchOnBackPressed(): Boolean {
        return if (isSearchOpen()) {
            closeSearch()
            true
        } else {
            false
        }
    }

    fun closeSearch() {
        searchView?.closeSearch()
        hideKeyboard()
    }

    companion object {
        private const val EXTRA_UI_ACTIVITY_SEARCH_TEXT = "extra_ui_activity_search_text"
    }
}
