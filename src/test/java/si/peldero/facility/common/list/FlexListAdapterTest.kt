/*
 * Drives FlexListAdapter and its selectable and expandable subclasses without a RecyclerView,
 * reading rows back through getItem and itemCount. Loads and changes run in coroutines launched on
 * the main dispatcher, and each helper waits on a flag set at the coroutine's end. filterData
 * applies its result later, so checks after a search poll with AppHost.await instead of asserting
 * at once.
 */
package si.peldero.facility.common.list

import android.os.Bundle
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.peldero.facility.AppHost
import si.peldero.facility.common.list.selectable.impl.CommonSelectableAdapter
import si.peldero.facility.common.list.selectable.impl.CommonSelectableDataItem as Item
import si.peldero.facility.common.list.selectable.impl.CommonSelectableViewHolder
import si.peldero.facility.common.list.selectable.impl.expandable.CommonExpandableSelectableAdapter
import si.peldero.facility.common.list.selectable.impl.expandable.CommonSelectableChildDataItem as Child
import si.peldero.facility.common.list.selectable.impl.expandable.CommonSelectableParentDataItem as Parent

/** The list rules every screen's list rests on: search, filter, sort and the saved selection. */
@RunWith(RobolectricTestRunner::class)
class FlexListAdapterTest {

    /**
     * This is the smallest concrete adapter: rows sort by title and the filter comes from the
     * constructor. The layout and view holder are not exercised, since no view is bound here.
     */
    class SortedAdapter(override val filterPredicate: ((Item) -> Boolean)?) : FlexListAdapter<Item, CommonSelectableViewHolder>() {
        override val sortComparator: Comparator<Item> = compareBy { it.title }
        override fun getLayoutRes(viewType: Int) = 0
        override fun getViewHolder(view: View, viewType: Int) = CommonSelectableViewHolder(view) {}
    }

    private fun FlexListAdapter<Item, *>.titles() = (0 until itemCount).map { getItem(it).title }

    /**
     * initItems is a suspend call, so it runs in a coroutine. load returns only after the flag
     * shows the items are in, and the optional bundle brings saved state along.
     */
    private fun FlexListAdapter<Item, *>.load(items: List<Item>, bundle: Bundle? = null) {
        var loaded = false
        GlobalScope.launch(Dispatchers.Main) { initItems(bundle) { items }; loaded = true }
        AppHost.await("items loaded") { loaded }
    }

    @Test
    fun searchIgnoresCaseAndCarons_keepsUnsearchableItems_andAppliesTheFilterAndOrder() {
        val adapter = SortedAdapter { it.title != "Zala" }
        // The filter drops item 2, and sorting by title puts items 4, 3 and 1 in that order.
        adapter.load(listOf(Item(1, "Kočar"), Item(2, "Zala"), Item(3, "Bor").apply { isSearchable = false }, Item(4, "Ana Kos")))
        assertEquals(listOf("Ana Kos", "Bor", "Kočar"), adapter.titles())

        // The upper-case query without the caron matches item 1's title, so item 4 drops out. Item
        // 3 stays only because it is not searchable.
        adapter.filterData("KOC")
        AppHost.await("search applied") { adapter.titles() == listOf("Bor", "Kočar") }
        // An empty query brings back all three filtered items. Item 2 stays out because the filter
        // still applies.
        adapter.filterData("")
        AppHost.await("search cleared") { adapter.itemCount == 3 }
    }

    @Test
    fun selectionIsSavedAndRestoredOnTheRebuiltList() {
        val first = CommonSelectableAdapter {}
        first.load(listOf(Item(1, "A"), Item(2, "B", isSelected = true)))
        // Freshly loaded items, selected or not, are the starting state, so there are no changes
        // yet.
        assertFalse(first.savedStateHandler.hasChanges())
        val state = Bundle().also { first.onSaveInstanceState(it) }

        val rebuilt = CommonSelectableAdapter {}
        rebuilt.load(listOf(Item(1, "A"), Item(2, "B")), state)
        assertEquals(listOf(false, true), listOf(rebuilt.getItem(0).isSelected, rebuilt.getItem(1).isSelected))
        // Restored from the bundle, the selection differs from the unselected items that were loaded.
        assertTrue(rebuilt.savedStateHandler.hasChanges())
    }

    /**
     * Parents read as title:isChecked and children as their title, so one list comparison checks
     * both the tree and the check state.
     */
    private fun CommonExpandableSelectableAdapter.rows() = (0 until itemCount).map {
        when (val row = getItem(it)) { is Parent -> "${row.title}:${row.isChecked}"; is Child -> row.title; else -> "?" }
    }

    /**
     * Parent 1 is expanded, with child 12 selected and child 11 not. Parent 2 is collapsed. The
     * wait requires rows as well as the finished coroutine.
     */
    private fun expandable() = CommonExpandableSelectableAdapter({ _, _ -> }, { _, _ -> }, {}).apply {
        var loaded = false
        GlobalScope.launch(Dispatchers.Main) {
            initParentItems(null) {
                listOf(Parent(1, "Staff", isExpanded = true).apply { childList = mutableListOf(Child(11, "Ana"), Child(12, "Bor", isSelected = true)) },
                    Parent(2, "Guests").apply { childList = mutableListOf(Child(21, "Cene")) })
            }
            loaded = true
        }
        AppHost.await("parents loaded") { loaded && itemCount > 0 }
    }

    @Test
    fun expandableSearchKeepsParentsOfMatchingChildren_showsChildrenOnlyWhenExpanded_andChecksFromTheShownChildren() {
        val adapter = expandable()
        adapter.filterData("")
        // With an empty query, the expanded parent shows children 11 and 12 and the collapsed one
        // shows none. Parent 1's isChecked is null with one of its two children selected, and
        // parent 2's is false with none selected.
        AppHost.await("rows") { adapter.rows() == listOf("Staff:null", "Ana", "Bor", "Guests:false") }

        // Child 21 matches, so its parent stays. Because that parent is collapsed, only the parent
        // row shows.
        adapter.filterData("cene")
        AppHost.await("collapsed parent of a match") { adapter.rows() == listOf("Guests:false") }
        // Only child 12 matches. It is selected and is the only child shown, so parent 1 reads
        // true.
        adapter.filterData("bor")
        AppHost.await("only the match, all shown children selected") { adapter.rows() == listOf("Staff:true", "Bor") }
    }

    @Test
    fun childrenAreAddedToAndRemovedFromTheirParent() {
        val adapter = expandable()
        GlobalScope.launch(Dispatchers.Main) {
            // Adds child 13 under parent 1, with the lambda creating it when handed null. Then
            // child 11 is removed, and the empty search rebuilds the rows.
            adapter.setChildItem(13L, parentItemPredicate = { it.id == 1L }) { it ?: Child(13, "Dana") }
            adapter.removeChildItem({ it.id == 11L })
            adapter.filterData("")
        }
        AppHost.await("Dana added, Ana removed") { adapter.rows() == listOf("Staff:null", "Bor", "Dana", "Guests:false") }
    }
}
