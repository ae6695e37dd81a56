/*
 * Covers the bottom-tab task lists and the actions behind each row. Its companion holds the view
 * and dialog helpers that the other task tests import. A test logs in through AppHost.main, opens
 * a tab and sub-tab with openList, and finds rows by walking the visible view tree. It then taps a
 * row or its state icon, and answers dialogs by searching Robolectric's list of shown dialogs.
 * Results are checked on screen or by reading assignment documents in the "demo" realm, which some
 * tests first extend with extra users, spaces or assignments. Every wait polls through
 * AppHost.await until its condition holds.
 */
package si.peldero.facility.tasks

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.visible
import si.peldero.facility.tasks.add.user.AssignmentUsersActivity
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.assignment.detailed.AssignmentDetailedActivity
import si.peldero.facility.main
import si.peldero.facility.main.MainActivity
import com.google.firebase.Timestamp
import si.peldero.facility.consumption.details.ConsumptionDetailsActivity
import si.peldero.facility.spaces.details.SpaceDetailsFragment

/** The task lists of the bottom tabs and the actions of their rows. */
@Config(qualifiers = "w400dp-h2000dp")
class TasksTest : AppTest() {

    /**
     * Assignment documents are named by their id in string form.
     */
    private fun assignment(id: Long) = FirebaseFirestore.getInstance().collection("realms").document("demo")
        .collection("assignments").document(id.toString())
    /**
     * Blocks until the get completes and returns one field, or null when the document lacks it.
     */
    private fun field(id: Long, name: String): Any? = read(assignment(id).get()).get(name)

    /** A task of the maid's, tagged as a check of the room. */
    private fun check(id: Long, space: Long, tag: String, message: String) = assignment(id).set(mapOf("id" to id, "id_facility" to 1L,
        "id_space" to space, "type" to "task", "id_state" to 1L, "priority" to 2L, "message" to message, "created" to Timestamp.now(),
        "id_created_by" to 8L, "assignees" to listOf(7L), "user_ids" to listOf(7L, 8L), "tags" to listOf(tag), "visible_to_user" to listOf(7L, 8L), "sync_flag" to 0L))

    /** Room 305 (second floor), a third maid and her task 507, a copy of 501 there. */
    private fun task507() {
        val realm = FirebaseFirestore.getInstance().collection("realms").document("demo")
        // Copies user 7's fields and overrides the id, first name and username; with map +, keys
        // from the right-hand map replace those on the left. data!! throws if the source document
        // is absent.
        realm.collection("users").document("9").set(read(realm.collection("users").document("7").get()).data!! +
            mapOf("id" to 9L, "firstname" to "Tia", "username" to "maid2"))
        // Copies space 202 and gives it its own id, an order of 7, and titles under language keys
        // "1" and "2".
        realm.collection("spaces").document("305").set(read(realm.collection("spaces").document("202").get()).data!! +
            mapOf("id" to 305L, "order" to 7L, "lang_title" to mapOf("1" to "Room 305", "2" to "Soba 305")))
        // Task 507 copies 501 with a new space, priority 5 and assignee 9. Both user_ids and
        // visible_to_user gain 9.
        assignment(507).set(read(assignment(501).get()).data!! + mapOf("id" to 507L, "id_space" to 305L, "priority" to 5L,
            "message" to "Shower head in 305 is leaking.", "assignees" to listOf(9L), "user_ids" to listOf(7L, 8L, 9L), "visible_to_user" to listOf(7L, 8L, 9L)))
    }

    /**
     * The supervisor logs in with these credentials; otherwise AppHost.main uses its default
     * login.
     */
    private fun tab(title: String, row: String, supervisor: Boolean = false, sub: String = "Uncompleted"): MainActivity =
        (if (supervisor) AppHost.main("supervisor", "letmein") else AppHost.main()).also { main -> main.openList(title, sub, row) }

    @Test
    fun tasksTabListsTheTasks() {
        val main = tab("Tasks", "Refill the coffee capsules.")
        assertTrue(main.screenText().any { it.endsWith("Replace the minibar price list.") })
    }

    @Test
    fun uncompletedTabListsEachOfItsTasks() {
        task507()
        // As the supervisor, the list must show both 507 and 506, the task with no assignee.
        val main = tab("Tasks", "Shower head in 305 is leaking.", supervisor = true)
        AppHost.await("the unassigned task") { main.screenText().any { it.endsWith("Check the hallway lights.") } }
        main.clickRow("Check the hallway lights.")
        // peekNextStartedActivity leaves the recorded intent in place, so waiting on it does not
        // consume it.
        AppHost.await("its detail") { shadowOf(main).peekNextStartedActivity() != null }
    }

    @Test
    fun subTabsCountTheTasksTheyList() {
        val main = tab("Tasks", "Refill the coffee capsules.", supervisor = true)
        // windowed(2) pairs each shown text with the one after it, so a sub-tab title must be
        // directly followed by its count, e.g. ["Uncompleted", "2"].
        AppHost.await("each tab's count") { main.screenText().windowed(2).containsAll(listOf(listOf("Completed", "1"), listOf("Uncompleted", "2"))) }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun supervisorsSubTabsShowTheirWholeTitlesAndRowsAreLaidOut() {
        val main = tab("Tasks", "Refill the coffee capsules.", supervisor = true)
        // The sub-tabs live in the fragment tagged "fragment_assignment_tasks". Each tab's title
        // is measured against the width the text needs.
        val tabs = main.supportFragmentManager.findFragmentByTag("fragment_assignment_tasks")!!.requireView()
            .findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        // Seven sub-tabs are wider than the screen: the strip scrolls rather than squashing their titles.
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tabTitleBadge) }
            .forEach { assertTrue(it.text.toString(), it.width >= it.paint.measureText(it.text.toString()).toInt()) }
        // On this small screen the row must still get a non-zero width and height, i.e. it has
        // been laid out.
        val row = main.rowView("Refill the coffee capsules.")
        assertTrue("row ${row.width}x${row.height}", row.width > 0 && row.height > 0)
    }

    @Test
    fun commentsTabListsTheCommentedAssignments() {
        val group = FirebaseFirestore.getInstance().collection("realms").document("demo").collection("user_groups").document("3")
        // Reads group 3's menu_items, appends a Comments entry with tag "assignment-comment", and
        // writes the whole list back, so a Comments bottom tab appears.
        group.update("menu_items", read(group.get()).get("menu_items") as List<*> +
            mapOf("id" to 12L, "order" to 12L, "is_default" to false, "title" to "Comments", "tag" to "assignment-comment"))
        val main = tab("Comments", "Dripping tap in the bathroom.", sub = "Commented")
        // The Comments tab must list only commented assignments, so the coffee task must not
        // appear.
        assertTrue(main.screenText().none { it.endsWith("Refill the coffee capsules.") })
    }

    @Test
    fun repairsTabListsTheRepairsAndFollowsChanges() {
        val main = tab("Repairs", "Dripping tap in the bathroom.")
        // The message is changed after the list is already shown, so the row has to update from
        // the stored change without the list being reopened.
        assignment(502).update("message", "Tap fixed, seal ordered.")
        AppHost.await("the changed row") { main.screenText().any { it.endsWith("Tap fixed, seal ordered.") } }
    }

    @Test
    fun tappingARowOpensTheAssignmentDetail() {
        val main = tab("Repairs", "Dripping tap in the bathroom.")
        main.clickRow("Dripping tap in the bathroom.")
        val detail = AppHost.start(AssignmentDetailedActivity::class.java, shadowOf(main).nextStartedActivity).get()
        AppHost.await("the detail") { detail.screenText().containsAll(listOf("Dripping tap in the bathroom.", "Plumber booked for 11:00.")) }
    }

    @Test
    fun stateIconChangesTheState() {
        val main = tab("Tasks", "Refill the coffee capsules.")
        // The row's status icon opens the state dialog; in this test the task's stored state must
        // become 3 once "done" is chosen.
        main.rowView("Refill the coffee capsules.").findViewById<View>(R.id.progress_status_image).performClick()
        dialogClick(main.getString(R.string.assignment_state_done))
        AppHost.await("state done") { field(505, "id_state") == 3L }
    }

    @Test
    fun repairFixedAsksForCleaningAfterRepair() {
        val main = tab("Repairs", "Dripping tap in the bathroom.", supervisor = true)
        main.rowView("Dripping tap in the bathroom.").findViewById<View>(R.id.progress_status_image).performClick()
        // Choosing "fixed" opens a second dialog about cleaning after the repair; answering yes
        // leads to the stored state 4.
        dialogClick(main.getString(R.string.assignment_state_fixed))
        dialogClick(main.getString(R.string.yes))
        AppHost.await("state fixed") { field(502, "id_state") == 4L }
    }

    @Test
    fun supervisorSelfAssigns() {
        val main = tab("Tasks", "Check the hallway lights.", supervisor = true)
        main.rowView("Check the hallway lights.").findViewById<View>(R.id.progress_status_image).performClick()
        // 8 is expected to be the supervisor's user id, added to 506's assignees.
        dialogClick(main.getString(R.string.self_assign))
        AppHost.await("self-assigned") { (field(506, "assignees") as List<*>).contains(8L) }
    }

    @Test
    fun minibarCheckRowOpensTheMinibar() {
        // A task tagged minibar_check in space 102: its status icon starts
        // ConsumptionDetailsActivity instead of opening the state dialog.
        check(509, 102, "minibar_check", "Check the minibar.")
        val main = tab("Tasks", "Check the minibar.")
        main.rowView("Check the minibar.").findViewById<View>(R.id.progress_status_image).performClick()
        AppHost.await("the minibar") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ConsumptionDetailsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun spaceCheckRowOpensTheSpaceDetails() {
        // A task tagged space_check: its status icon shows SpaceDetailsFragment inside the main
        // activity instead of starting an activity.
        check(510, 101, "space_check", "Check the room.")
        val main = tab("Tasks", "Check the room.")
        main.rowView("Check the room.").findViewById<View>(R.id.progress_status_image).performClick()
        AppHost.await("the space details") { main.supportFragmentManager.fragments.any { it is SpaceDetailsFragment } }
    }

    @Test
    fun releasingTheHold() {
        val main = tab("Repairs", "Bedside lamp flickers.", sub = "On hold")
        main.rowView("Bedside lamp flickers.").findViewById<View>(R.id.progress_status_image).performClick()
        // Releasing the hold from the row takes two confirmations in a row before on_hold is
        // cleared.
        dialogClick(main.getString(R.string.yes))
        dialogClick(main.getString(R.string.yes))
        AppHost.await("hold released") { field(504, "on_hold") == null }
    }

    companion object {
        /** The stand-in's answer, waited for on the main looper. */
        fun <T> read(task: Task<T>): T {
            // Waits on the main looper until the task is complete, so result is never read early;
            // a failed task throws when result is read.
            AppHost.await("the stored data") { task.isComplete }
            return task.result
        }

        /** Opens a bottom tab and its sub tab, and waits for the row. */
        fun Activity.openList(title: String, sub: String, row: String) {
            // Waits for the sub-tab title before tapping it, then waits for a shown text ending
            // with the row text. A timeout is rethrown with the screen text.
            openTab(title)
            AppHost.await("the \"$sub\" tab") { screenText().contains(sub) }
            clickText(sub)
            runCatching { AppHost.await("the row") { screenText().any { it.endsWith(row) } } }
                .onFailure { throw AssertionError("no \"$row\" in " + screenText()) }
        }

        /** Taps the list row whose title ends with the text (titles start with the code). */
        fun Activity.clickRow(text: String) = rowView(text).performClick()

        /** Taps a bottom tab once the tabs are there. */
        fun Activity.openTab(title: String) {
            AppHost.await("the \"$title\" tab") { screenText().contains(title) }
            clickText(title)
        }

        /** The row (list item) holding a shown text. */
        fun Activity.rowView(text: String): View {
            // Depth-first search that skips hidden subtrees and returns the first TextView whose
            // text ends with the given text.
            fun find(v: View): View? = when {
                !v.isShown -> null
                v is TextView && v.text.toString().endsWith(text) -> v
                v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
                else -> null
            }
            // No match throws with the current screen text, so a failure shows what was listed.
            var view = find(window.decorView) ?: throw AssertionError("no \"$text\" in ${screenText()}")
            // Climbs parents until the next parent is a RecyclerView, so the result is the list
            // item view and not the inner TextView. With no RecyclerView above it, the climb stops
            // at the root.
            while ((view.parent as? View)?.let { it !is androidx.recyclerview.widget.RecyclerView } == true) view = view.parent as View
            return view
        }

        /**
         * Collects the non-blank texts of shown views depth-first; it is used only to build
         * failure messages.
         */
        fun texts(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
            else -> emptyList()
        }

        /** Waits for a shown dialog holding the view and taps it. */
        fun dialogTap(id: Int) {
            var view: View? = null
            AppHost.await("a dialog view") {
                // Searches the most recently shown dialog first, and only counts views that are
                // shown; view stays null until one is found.
                view = ShadowDialog.getShownDialogs().reversed().firstNotNullOfOrNull { d -> d.window?.decorView?.findViewById<View>(id)?.takeIf { it.isShown } }
                view != null
            }
            view!!.performClick()
            // Lets the main looper run the work the click posted before the caller continues.
            AppHost.await("the tap") { true }
        }

        /** Waits for a dialog showing the text and taps it. */
        fun dialogClick(text: String) {
            var target: View? = null
            fun find(v: View): View? = when {
                !v.isShown -> null
                // Unlike rowView, the text must match exactly, so a button label cannot match a
                // longer text that merely ends the same way.
                v is TextView && v.text.toString() == text -> v
                v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
                else -> null
            }
            runCatching {
                AppHost.await("a dialog with \"$text\"") {
                    target = ShadowDialog.getShownDialogs().reversed().firstNotNullOfOrNull { d -> d.window?.decorView?.let { find(it) } }
                    target != null
                }
            }.onFailure {
                // On timeout, lists the shown texts of every dialog, or null for a dialog without
                // a window.
                throw AssertionError("no \"$text\" in dialogs " + ShadowDialog.getShownDialogs().map { d -> d.window?.decorView?.let { texts(it) } })
            }
            var view = target!!
            // Climbs to the first clickable ancestor, so tapping a label inside a clickable item
            // triggers that item; if no ancestor is clickable, the root gets the click.
            while (!view.isClickable && view.parent is View) view = view.parent as View
            view.performClick()
            AppHost.await("the tap") { true }
        }
    }
}
