/*
 * Exercises the main activity under Robolectric once a user is signed in through AppHost: bottom
 * tabs, drawer entries and badges, the add button and its sub-buttons, offline and sync banners,
 * the urgent bar and notification intents. Fragments are identified by tag through shown, which
 * counts a fragment only when it is resumed and not hidden, so a screen change is checked by one
 * tag appearing and another disappearing. Two drawer helpers work on the drawer list:
 * openDrawerEntry scrolls until a title is on screen and taps it, and drawerRow collects a row's
 * shown texts for badge counts. Network and sync states are pushed straight into
 * FacilityApplication's observers. Intents the activity starts are read from a shadow, and where
 * the activity handles them itself they are passed back through newIntent.
 */
package si.peldero.facility.main

import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.text
import si.peldero.facility.AppHost.visible
import si.peldero.facility.AppTest
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.assignment.detailed.AssignmentDetailedActivity
import si.peldero.facility.main
import si.peldero.facility.notification.NotificationActionReceiver
import si.peldero.facility.notificationhub.NotificationHubActivity
import si.peldero.facility.spaces.details.SpaceDetailsFragment
import si.peldero.facility.tasks.add.AddTaskActivity

class MainScreenTest : AppTest() {

    /**
     * A fragment covered by another screen stays added, so findFragmentByTag alone would still
     * find it; requiring resumed and not hidden counts only what is actually showing.
     */
    private fun MainActivity.shown(tag: String): Fragment? =
        supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isResumed && !it.isHidden }

    private fun MainActivity.openDrawerEntry(title: String) {
        // Opening without animation and then idling the main looper for 500 ms lets the drawer
        // list bind its rows before their text is searched.
        findViewById<DrawerLayout>(R.id.main_drawer_layout).openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Later entries are below the drawer's fold.
        val list = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.main_drawer_list)
        // Starts from the top every time, because the previous entry may have left the list
        // scrolled to the bottom.
        list.scrollToPosition(0)
        // The condition is always true; the await only gives the scroll one pass to take effect
        // before the text check.
        AppHost.await("drawer top") { true }
        // The list jumps to its last position only when the title is not among the rows at the
        // top.
        if (!screenText().contains(title)) list.scrollToPosition(list.adapter!!.itemCount - 1)
        // On failure, the message lists all the text on screen, showing which titles the drawer
        // did offer.
        runCatching { AppHost.await("drawer entry $title") { screenText().contains(title) } }.onFailure { throw AssertionError("$title not in " + screenText()) }
        clickText(title)
        // Robolectric does not draw, so the drawer's closing animation never settles.
        findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawer(GravityCompat.START, false)
    }

    @Test
    fun bottomTabsFollowTheMenuAndSwitch() {
        // The spaces fragment is the default tab, and the Tasks and Repairs titles must be shown
        // in the bottom bar.
        val main = AppHost.main()
        AppHost.await("tabs") { main.shown("fragment_workday_spaces") != null && main.screenText().containsAll(listOf("Tasks", "Repairs")) }
        main.clickText("Tasks")
        AppHost.await("tasks tab") { main.shown("fragment_assignment_tasks") != null }
        main.clickText("Repairs")
        // Repairs must show and Tasks must stop showing, so a tab replaces the previous one
        // instead of stacking on it.
        AppHost.await("repairs tab") { main.shown("fragment_assignment_repairs") != null && main.shown("fragment_assignment_tasks") == null }
    }

    @Test
    fun drawerEntriesOpenTheirScreens() {
        val main = AppHost.main()
        AppHost.await("main") { main.shown("fragment_workday_spaces") != null }
        // Each title maps to the fragment tag its entry shows. Back must remove that fragment
        // before the next entry is opened.
        mapOf(
            "Lost and found" to "fragment_lost_and_found", "Questionnaires" to "fragment_questionnaires",
            "Noticeboard" to "fragment_noticeboard", "Minibar" to "fragment_consumption_overview",
            "Quick assignments" to "fragment_assignment_urgent"
        ).forEach { (title, tag) ->
            main.openDrawerEntry(title)
            AppHost.await(title) { main.shown(tag) != null }
            main.onBackPressed()
            AppHost.await("back from $title") { main.shown(tag) == null }
        }
        // The notification hub is a separate activity, so it is checked through the started intent
        // instead of a fragment tag.
        main.openDrawerEntry(main.getString(R.string.main_notification_hub))
        assertEquals(NotificationHubActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun screensOpenedOverATabHideTheScreenBeneath() {
        val main = AppHost.main()
        AppHost.await("main") { main.screenText().contains("First floor") }
        main.openDrawerEntry("Questionnaires")
        AppHost.await("questionnaires") { main.screenText().contains("Room inspection") }
        // Both the tab fragment and its First floor text are gone, so the drawer screen covers the
        // tab instead of sitting beside it.
        assertTrue(main.shown("fragment_workday_spaces") == null && "First floor" !in main.screenText())
        // A screen a fragment opens (the fragment helper) hides its opener too.
        main.clickText("Room inspection")
        AppHost.await("its spaces") { main.screenText().contains("Room 101") }
        assertTrue("Public areas" !in main.screenText())
        // Two back presses: the first leaves the spaces list and the second leaves the
        // questionnaires, bringing the tab back.
        main.onBackPressed()
        main.onBackPressed()
        AppHost.await("the tab again") { main.screenText().contains("First floor") }
    }

    /** The shown texts of the drawer row titled title. */
    private fun MainActivity.drawerRow(title: String): List<String> {
        // Depth-first search over the window, skipping hidden subtrees, for the drawer-name
        // TextView with exactly this title.
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is android.widget.TextView && v.text.toString() == title && v.id == R.id.material_drawer_name -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // The row is the name view's parent. When no match exists, an empty list makes size checks
        // come out false instead of throwing, so an await keeps polling.
        val row = find(window.decorView)?.parent as? android.view.ViewGroup ?: return emptyList()
        // Only shown TextViews are kept, so a count with nothing to show drops out; the Tasks row
        // with a title and two counts gives size 3.
        return (0 until row.childCount).map { row.getChildAt(it) }.filter { it.isShown && it is android.widget.TextView }
            .map { (it as android.widget.TextView).text.toString() }
    }

    @Test
    fun badgesCountTheOpenAssignmentsAndUnreadNotices() {
        val main = AppHost.main()
        main.findViewById<DrawerLayout>(R.id.main_drawer_layout).openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The maid's tasks (501 open, 503 done) and the repair she reported (502) are counted.
        runCatching {
            // Tasks needs 3 texts and Repairs needs 2, the title plus its counts. On timeout, the
            // texts of all three rows, Status included, go into the error.
            AppHost.await("counts") { main.drawerRow("Tasks").size == 3 && main.drawerRow("Repairs").size == 2 }
        }.onFailure { throw AssertionError(listOf("Tasks", "Repairs", "Status").map { main.drawerRow(it) }.toString()) }
    }

    @Test
    fun addButtonSectorArrowsAndDrawerCountsStandApart() {
        val main = AppHost.main()
        val fab = main.findViewById<View>(R.id.fab)
        val tabs = main.findViewById<View>(R.id.bottom_navigation)
        // The view's y position in the window, taken from the second slot that getLocationInWindow
        // fills.
        fun top(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1]
        // The add button's bottom edge, its top plus its height, must not pass the tabs' top. A
        // button at 1500 with height 56 needs the tabs at 1556 or lower.
        runCatching { AppHost.await("the add button above the bottom tabs") { fab.isShown && top(fab) + fab.height <= top(tabs) } }
            .onFailure { throw AssertionError("add button at ${top(fab)} + ${fab.height}, tabs at ${top(tabs)}") }
        AppHost.await("floors") { main.screenText().contains("First floor") }
        // The out-of-order count must end to the left of the arrow, so the two do not overlap in a
        // sector row.
        assertTrue(main.findViewById<View>(R.id.item_sector_out_of_order_count).right < main.findViewById<View>(R.id.item_sector_arrow).left)
        main.findViewById<DrawerLayout>(R.id.main_drawer_layout).openDrawer(GravityCompat.START, false)
        AppHost.await("counts") { main.drawerRow("Tasks").size == 3 }
        val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.main_drawer_list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.material_drawer_name)?.text == "Tasks" }
        // Destructuring gives the Tasks row's two count views. The first must end before the
        // second begins, and the second must end inside the row's width.
        val (first, second) = listOf(R.id.primary_navigation_notification, R.id.secondary_navigation_notification).map { row.findViewById<View>(it) }
        assertTrue("counts at ${first.left}-${first.right}, ${second.left}-${second.right} of ${row.width}", first.right < second.left && second.right < row.width)
    }

    @Test
    fun bottomTabsShowTheirBadgeCounts() {
        val main = AppHost.main()
        val tabs = main.findViewById<android.view.ViewGroup>(R.id.bottom_navigation)
        // A tab holds its icon, title and badge; the maid has one open task of her own (as the drawer counts).
        fun badge(title: String) = (0 until tabs.childCount).map { tabs.getChildAt(it) as android.view.ViewGroup }
            .firstOrNull { (it.getChildAt(1) as android.widget.TextView).text == title }?.getChildAt(2) as? android.widget.TextView
        // == true turns a null result into false, so the await keeps polling.
        AppHost.await("tasks badge") { badge("Tasks")?.let { it.isShown && it.text == "1" } == true }
    }

    @Test
    fun fabOpensAddTaskAndAddRepair() {
        val main = AppHost.main()
        AppHost.await("fab") { main.visible(R.id.fab) }
        // The add button first reveals its sub-buttons; the primary one adds a task and the
        // secondary one a repair, and both start AddTaskActivity.
        main.click(R.id.fab)
        AppHost.await("sub fabs") { main.visible(R.id.add_primary_item_sub_fab) }
        main.click(R.id.add_primary_item_sub_fab)
        // peek leaves the intent in place, so the next line can take it with nextStartedActivity.
        AppHost.await("add task") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(AddTaskActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        main.click(R.id.fab)
        AppHost.await("sub fabs again") { main.visible(R.id.add_secondary_item_sub_fab) }
        main.click(R.id.add_secondary_item_sub_fab)
        AppHost.await("add repair") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(AddTaskActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun offlineAndOutOfSyncShowBannersAndDialogs() {
        val main = AppHost.main()
        // States are pushed into checkNetworkTimers directly instead of changing real
        // connectivity.
        FacilityApplication.checkNetworkTimers.accept(FacilityApplication.OfflineState.SMALL_BANNER)
        AppHost.await("offline banner") { main.visible(R.id.network_state) }
        assertEquals(main.getString(R.string.client_network_disconnected), main.text(R.id.network_state))
        FacilityApplication.checkNetworkTimers.accept(FacilityApplication.OfflineState.BIG_DIALOG)
        // Dialog tags are the activity's local class name plus a suffix, so the lookup builds the
        // same string.
        AppHost.await("offline dialog") { main.supportFragmentManager.findFragmentByTag("${main.localClassName}-BigNoWifiDialog") != null }
        FacilityApplication.checkNetworkTimers.accept(FacilityApplication.OfflineState.ONLINE)
        FacilityApplication.firestoreSyncObserver.accept(FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_SMALL_BANNER)
        // The banner waits 4 s, counted again from each network check (every 4 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        // Nine seconds covers the 4 s wait even when a network check restarts it at the 4 s mark:
        // 4 + 4 = 8, which is less than 9.
        AppHost.await("out of sync banner") {
            main.visible(R.id.network_state) && main.text(R.id.network_state) == main.getString(R.string.firestore_out_of_sync_banner_message)
        }
        FacilityApplication.firestoreSyncObserver.accept(FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_BIG_DIALOG)
        // The banner waits 4 s, counted again from each network check (every 4 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        // The same 9 s margin as for the banner passes before the dialog's tag is looked up.
        AppHost.await("out of sync dialog") {
            main.supportFragmentManager.findFragmentByTag("${main.localClassName}-BigNoWifiDialogFirestore") != null
        }
        // The observers belong to FacilityApplication and not to this activity, so the test sets
        // them back to online at the end.
        FacilityApplication.firestoreSyncObserver.accept(FacilityApplication.FirestoreSyncState.FIRESTORE_SYNC_ONLINE)
    }

    @Test
    fun smallNoNetworkDialogShowsAtItsTime() {
        val main = AppHost.main()
        FacilityApplication.checkNetworkTimers.accept(FacilityApplication.OfflineState.SMALL_DIALOG)
        AppHost.await("small offline dialog") { main.supportFragmentManager.findFragmentByTag("${main.localClassName}-SmallNoWifiDialog") != null }
        // Setting ONLINE afterwards leaves the shared network state as it was before the test.
        FacilityApplication.checkNetworkTimers.accept(FacilityApplication.OfflineState.ONLINE)
    }

    @Test
    fun urgentBarOpensTheUrgentAssignments() {
        // Keeps the controller so that an intent the activity starts can be delivered back through
        // newIntent.
        val controller = AppHost.start(MainActivity::class.java, AppHost.login())
        val main = controller.get()
        AppHost.await("urgent bar") { main.visible(R.id.urgent_assignment_holder) }
        // Robolectric runs no layout transitions, so the bar hides without one.
        main.findViewById<android.view.ViewGroup>(R.id.urgent_assignment_parent).layoutTransition = null
        main.click(R.id.urgent_assignment_holder)
        var urgent: Intent? = null
        // The intent is read from the application's shadow, not from the activity's.
        AppHost.await("urgent intent") { urgent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; urgent != null }
        // Passing the intent back through newIntent lets the running activity handle it, after
        // which the urgent fragment must show.
        controller.newIntent(urgent)
        AppHost.await("urgent list") { main.shown("fragment_assignment_urgent") != null }
    }

    @Test
    fun notificationIntentsOpenTheirDetails() {
        val controller = AppHost.start(MainActivity::class.java, AppHost.login())
        val main = controller.get()
        AppHost.await("main") { main.shown("fragment_workday_spaces") != null }
        // Builds the intent a notification tap would carry: the content action, a type and JSON
        // params, with single-top and clear-top flags so that it reaches the running activity.
        fun notification(type: String, params: String) = Intent(main, MainActivity::class.java)
            .setAction(NotificationActionReceiver.ACTION_CONTENT)
            .putExtra(NotificationActionReceiver.EXTRA_TYPE, type)
            .putExtra(NotificationActionReceiver.EXTRA_PARAMS, params)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A space notification opens a fragment in place, while an assignment notification starts
        // AssignmentDetailedActivity, so each is checked in its own way.
        controller.newIntent(notification("space_cleanness", """{"id_space":101}"""))
        AppHost.await("space details") { main.shown(SpaceDetailsFragment.TAG) != null }
        controller.newIntent(notification("assignment_assigned", """{"id_assignment":501,"type":"task"}"""))
        AppHost.await("assignment details") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(AssignmentDetailedActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
