/*
 * Taps rows through selectExtension.toggle on a flat and an expandable adapter. Each test checks
 * the items and savedStateHandler's record of what differs from the loaded state. The run helper
 * launches each suspend step on the main dispatcher and waits for it to finish, so steps follow
 * one another in order.
 */
package si.peldero.facility.common.list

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
import si.peldero.facility.common.list.selectable.impl.expandable.CommonExpandableSelectableAdapter
import si.peldero.facility.common.list.selectable.impl.expandable.CommonSelectableChildDataItem as Child
import si.peldero.facility.common.list.selectable.impl.expandable.CommonSelectableParentDataItem as Parent

/** The selection rules of the pick screens: what a tap selects and when confirm is offered. */
@RunWith(RobolectricTestRunner::class)
class SelectionStateTest {

    private fun run(what: String, block: suspend () -> Unit) {
        var done = false
        GlobalScope.launch(Dispatchers.Main) { block(); done = true }
        AppHost.await(what) { done }
    }

    @Test
    fun singleSelectMovesTheSelection_andGoingBackToTheStartLeavesNoChange() {
        val adapter = CommonSelectableAdapter {}
        run("loaded") { adapter.initItems { listOf(Item(1, "A", isSelected = true), Item(2, "B")) } }
        val changes = adapter.savedStateHandler

        // A tap on item 2 moves the single selection away from item 1.
        run("B tapped") { adapter.selectExtension.toggle({ it.id == 2L }, false) }
        AppHost.await("B alone selected") { listOf(adapter.getItem(0).isSelected, adapter.getItem(1).isSelected) == listOf(false, true) }
        assertTrue(changes.hasChanges())
        // changedItems is expected to hold item 2 alone, the item the tap selected.
        assertEquals(listOf(2L), changes.changedItems.map { it.id })

        run("A tapped") { adapter.selectExtension.toggle({ it.id == 1L }, false) }
        // Back at the loaded selection, nothing counts as changed.
        assertFalse(changes.hasChanges())
    }

    @Test
    fun expandableSingleSelectPicksAChildOfACollapsedParent_andDropsTheOtherOne() {
        val adapter = CommonExpandableSelectableAdapter({ _, _ -> }, { _, _ -> }, {})
        run("loaded") {
            adapter.initParentItems(null) {
                listOf(Parent(1, "Staff", isExpanded = true).apply { childList = mutableListOf(Child(11, "Ana", isSelected = true)) },
                    Parent(2, "Guests").apply { childList = mutableListOf(Child(21, "Cene")) })
            }
        }
        // Reads every child from the data list, collapsed parents included, through a coroutine
        // like the other steps.
        fun children(): List<Child> { var all = listOf<Child>(); run("read") { adapter.getDataList { l -> all = l.filterIsInstance<Parent>().flatMap { it.childList } } }; return all }
        // Child 21 sits under the collapsed parent, so it is tapped by identifier rather than
        // through a shown row.
        val cene = children().last().identifier

        run("Cene tapped") { adapter.selectExtension.toggle({ it.identifier == cene }, false) }
        // Selecting child 21 drops child 11, even though they belong to different parents.
        assertEquals(listOf(false, true), children().map { it.isSelected })
        assertEquals(listOf(21L), adapter.savedStateHandler.changedItems.map { it.id })
    }
}
