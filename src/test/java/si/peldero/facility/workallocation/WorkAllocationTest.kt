/*
 * Exercises the work-allocation screen, where a supervisor hands room cleanups to maids. Most
 * checks read screen text rather than view ids. workAllocation opens the screen from the drawer
 * and waits until both users and the assigned and unassigned titles are shown. after and count
 * then read values by their position in the flattened list of shown texts. The tests release,
 * drop, reset, auto-assign, confirm, search and filter, then check the counts beside the titles or
 * the assignees RealmServer stored. A tall screen is configured, and the filter one test chooses
 * is cleared after each test.
 */
package si.peldero.facility.workallocation

import android.os.Looper
import java.time.Duration
import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.RealmServer
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.visible
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.consumption.clickInDialog
import si.peldero.facility.consumption.drawerEntry
import si.peldero.facility.consumption.reveal
import si.peldero.facility.consumption.rowOf
import si.peldero.facility.consumption.started
import si.peldero.facility.main
import si.peldero.facility.main.MainActivity
import si.peldero.facility.consumption.waitUntil
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.searchview.MaterialSearchView
import si.peldero.facility.spaces.filter.SpaceFilterUtil
import si.peldero.facility.spaces.filter.SpacesFilterActivity
import si.peldero.facility.workallocation.addmaid.AddMaidForWorkActivity

/** The supervisor (user 8, Slovenian titles) assigns the workday cleanups. */
@Config(qualifiers = "w480dp-h1600dp")
class WorkAllocationTest : AppTest() {

    /**
     * Defaults to a fresh supervisor login; passing an existing main screen lets a test reopen the
     * allocation screen within the same session.
     */
    private fun workAllocation(main: MainActivity = AppHost.main("supervisor", "letmein")): WorkAllocationActivity =
        main.drawerEntry("Assign").started(WorkAllocationActivity::class.java)
            .waitUntil("maids") { screenText().containsAll(listOf("Assigned rooms", "Mia Maid", "Sam Supervisor", "Unassigned rooms")) }

    /** The texts after the given one, as many as asked. */
    private fun WorkAllocationActivity.after(text: String, count: Int) =
        screenText().let { shown -> shown.drop(shown.indexOf(text) + 1).take(count) }

    /** The count shown beside a title ("Assigned rooms", "Unassigned rooms"). */
    private fun WorkAllocationActivity.count(title: String) = after(title, 1).single()

    /** Taps the last shown view with the text (the sector's tile comes after the maids' rows). */
    private fun WorkAllocationActivity.clickLast(text: String) {
        fun all(v: android.view.View): List<android.view.View> = when {
            !v.isShown -> emptyList()
            v is android.widget.TextView && v.text.toString() == text -> listOf(v)
            v is android.view.ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
            else -> emptyList()
        }
        var view = all(window.decorView).last()
        while (!view.isClickable && view.parent is android.view.View) view = view.parent as android.view.View
        view.performClick()
    }

    @Test
    fun maidsWithTheirCountsAndTheUnassignedSpace() {
        val screen = workAllocation()
        // Four cleanups are assigned when the screen opens.
        assertEquals("4", screen.count("Assigned rooms"))
        // Mia: stay-overs 102 and 201, departure 101, none for inspection; credits 2 + 2 + 1.
        assertEquals(listOf("MM", "2", "1", "0", "5"), screen.after("Mia Maid", 5))
        // Room 202's cleanup is open.
        assertEquals("1", screen.count("Unassigned rooms"))
    }

    @Test
    fun aMaidsRowAndASectorsRowShowTheirTextsSideBySide() {
        val screen = workAllocation()
        // Mia's initials, name and counts; the unassigned second floor's name and counts.
        for ((title, texts) in listOf("Mia Maid" to 6, "Drugo nadstropje" to 5)) {
            // rowOf gives a function, and calling it fetches the row view as it is at that moment.
            val row = screen.rowOf(title)() as android.view.ViewGroup
            // Only direct children that are shown TextViews count, each as its rectangle in the
            // row's coordinates.
            val shown = (0 until row.childCount).map { row.getChildAt(it) }.filter { it.isShown && it is android.widget.TextView }
                .map { android.graphics.Rect(it.left, it.top, it.right, it.bottom) }
            assertEquals(texts, shown.size)
            // Every pair is checked once: 6 texts make 6·5/2 = 15 pairs and 5 texts make 10, and
            // none may overlap.
            shown.forEachIndexed { i, a -> shown.drop(i + 1).forEach { b -> assertFalse("$title: $a over $b", android.graphics.Rect.intersects(a, b)) } }
        }
    }

    @Test
    fun releasedSpaceGoesBackToItsSector() {
        val screen = workAllocation()
        // Opening the maid's row lists her rooms.
        screen.clickText("Mia Maid")
        // reveal makes the room tile reachable, and the tap then selects it.
        screen.reveal("Soba 101").clickText("Soba 101")
        // A lambda, so each call fetches the button from the current row instead of keeping one
        // view across the waits.
        val release = { screen.rowOf("Unassigned rooms")().findViewById<android.view.View>(R.id.btn_release) }
        // The release button shows only once a room is selected.
        screen.waitUntil("release button") { release().isShown }
        // Releasing returns the room to its sector, so the unassigned count goes from 1 to 2.
        release().performClick()
        // Mia's tile of the room goes too (a stale one stayed and crashed when tapped).
        screen.waitUntil("room in its sector") { count("Unassigned rooms") == "2" && screenText().contains("Prvo nadstropje") && !screenText().contains("Soba 101") }
    }

    @Test
    fun selectedSpacesDropOnAMaid() {
        val screen = workAllocation()
        // Reset first, so all five cleanups start unassigned and the drop below is the only
        // assignment.
        shadowOf(screen).clickMenuItem(R.id.cleanup_reset)
        screen.waitUntil("all unassigned") { count("Unassigned rooms") == "5" }
        screen.clickText("Prvo nadstropje")
        screen.reveal("Soba 101").clickText("Soba 101")
        // Dropping the selected room on the supervisor's row moves one count: unassigned goes 5→4
        // and assigned 0→1.
        screen.rowOf("Sam Supervisor")().findViewById<android.view.View>(R.id.drop_rooms).performClick()
        screen.waitUntil("room dropped on Sam") { count("Unassigned rooms") == "4" && count("Assigned rooms") == "1" }
    }

    @Test
    fun resetReturnsEverySpaceToItsSector() {
        val screen = workAllocation()
        // Reset is a menu item, clicked through the activity's shadow.
        shadowOf(screen).clickMenuItem(R.id.cleanup_reset)
        screen.waitUntil("all unassigned") { count("Unassigned rooms") == "5" && count("Assigned rooms") == "0" }
    }

    @Test
    fun autoAssignShowsTheServersProposalAndConfirmSavesIt() {
        val screen = workAllocation()
        // The floating button asks for confirmation before auto-assigning.
        screen.click(R.id.fab)
        clickInDialog("Yes")
        // The server gives room 202's open cleanup (in both example files) to Sam, who had the fewest credits.
        screen.waitUntil("proposal") { count("Unassigned rooms") == "0" }
        // The proposal is only shown until it is confirmed; opening the supervisor's row must list
        // room 202.
        screen.clickText("Sam Supervisor")
        screen.waitUntil("room 202 with Sam") { screenText().contains("Soba 202") }
        screen.click(R.id.btn_confirm)
        screen.waitUntil("saved") { screenText().contains("Changes saved") }
        // After confirm the server holds the proposal: cleanup 1006 lists user 8, and 1002 lists
        // user 7.
        assertEquals(listOf(8L), RealmServer.assignedTo(1006))
        assertEquals(listOf(7L), RealmServer.assignedTo(1002))
    }

    @Test
    fun confirmedAllocationShowsOnTheNextAssignScreen() {
        val main = AppHost.main("supervisor", "letmein")
        val screen = workAllocation(main)
        screen.clickText("Mia Maid")
        screen.reveal("Soba 101").clickText("Soba 101")
        val release = { screen.rowOf("Unassigned rooms")().findViewById<android.view.View>(R.id.btn_release) }
        screen.waitUntil("release button") { release().isShown }
        release().performClick()
        // Release takes unassigned from 1 to 2, and the drop below brings it back to 1.
        screen.waitUntil("room in its sector") { count("Unassigned rooms") == "2" }
        screen.clickText("Prvo nadstropje")
        screen.reveal("Soba 101").clickText("Soba 101")
        screen.rowOf("Sam Supervisor")().findViewById<android.view.View>(R.id.drop_rooms).performClick()
        screen.waitUntil("room dropped on Sam") { count("Unassigned rooms") == "1" }
        // Confirm saves the edited allocation to the server.
        screen.click(R.id.btn_confirm)
        screen.waitUntil("saved") { screenText().contains("Changes saved") }
        // Finishing the screen makes the next workAllocation call open and load a fresh screen.
        screen.finish()
        // The new allocation came back from the spaces' cleanups, which the maid's "My rooms" reads too.
        val next = workAllocation(main)
        // The reopened screen must show both the dropped room 101 and the supervisor's earlier
        // 103.
        next.clickText("Sam Supervisor")
        next.waitUntil("room 101 with Sam") { screenText().containsAll(listOf("Soba 101", "Soba 103")) }
    }

    @Test
    fun addMaidListsTheRealmsMaids() {
        val screen = workAllocation()
        // The add-user row opens AddMaidForWorkActivity, which must list both realm users and the
        // on-duty count.
        screen.click(R.id.add_user_work_allocation_item_layout)
        screen.started(AddMaidForWorkActivity::class.java)
            .waitUntil("maids") { screenText().containsAll(listOf("Maids on duty: 2", "Mia Maid", "Sam Supervisor")) }
    }

    @Test
    fun searchKeepsTheMatchingSpaces() {
        val screen = workAllocation()
        // Opening the supervisor's row and waiting for its room makes sure the list has loaded
        // before searching.
        screen.clickText("Sam Supervisor")
        screen.waitUntil("Sam's room") { screenText().contains("Soba 103") }
        // showSearch opens the search field before the query is set; submit is false, so the list
        // filters as the query is typed.
        screen.findViewById<MaterialSearchView>(R.id.searchView).apply { showSearch(); setQuery("Soba 101", false) }
        // The list filters 100 ms after the last key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Of the four assigned cleanups, only the one for the searched room is still counted.
        screen.waitUntil("only the match counted") { count("Assigned rooms") == "1" }
    }

    /** A chosen filter stays in SpaceFilterUtil (the process's) after the test's own prefs are gone. */
    @After
    fun noFilter() = SpaceFilterUtil.clear(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()))

    @Test
    fun filterKeepsTheChosenStatus() {
        val screen = workAllocation()
        shadowOf(screen).clickMenuItem(R.id.filter)
        // peek leaves the intent queued, so started() below can still take it, while the test
        // keeps a copy to return the result with.
        val intent = shadowOf(screen).peekNextStartedActivity()
        val filter = screen.started(SpacesFilterActivity::class.java)
        val stayOver = TranslationUtil.getString(filter, R.string.stayover)
        // Waits for the status list before tapping the stay-over entry.
        filter.waitUntil("filter items") { screenText().contains(stayOver) }.clickText(stayOver)
        filter.click(R.id.btn_done)
        // The result carries no data, so the chosen status reaches the allocation screen through
        // SpaceFilterUtil and not through the intent.
        shadowOf(screen).receiveResult(intent, android.app.Activity.RESULT_OK, null)
        // Idling 200 ms lets the refiltering the result triggered run before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Mia's stay-overs 102 and 201 stay; her departure 101 and Sam's 103 go.
        screen.waitUntil("stay-overs only") { count("Assigned rooms") == "2" }
    }
}
