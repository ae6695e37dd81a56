/*
 * Robolectric UI tests of the spaces screens in MainActivity. These cover the room cards of a
 * floor, sorting, filtering and search, the dialogs a card tap can open, and the cards and squares
 * of a room's details. Many tests first write demo realm documents: settings, spaces, assignments
 * or user groups. They then drive the UI and wait until the screen or the documents follow.
 * Fragments count as shown only when resumed and not hidden, and dialogs are searched in their own
 * window. tapOnDetails scrolls the details list until a wanted view is bound. openDrawer comes
 * from LofoTest and rowView from TasksTest.
 */
package si.peldero.facility.spaces

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.Timestamp
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import si.peldero.common.models.Cleanness
import si.peldero.common.models.SpaceAttribute
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.consumption.details.ConsumptionDetailsActivity
import si.peldero.facility.main
import si.peldero.facility.main.MainActivity
import si.peldero.facility.spaces.details.SpaceDetailsFragment
import si.peldero.facility.spaces.filter.SpaceFilterUtil
import si.peldero.facility.spaces.filter.SpacesFilterActivity
import si.peldero.facility.lofo.openDrawer
import si.peldero.facility.tasks.TasksTest.Companion.rowView

class SpacesTest : AppTest() {

    /**
     * A getter, so each use builds a new reference to the demo realm.
     */
    private val realm: DocumentReference get() = FirebaseFirestore.getInstance().collection("realms").document("demo")
    private fun space(id: Long) = realm.collection("spaces").document(id.toString())
    private fun spaceField(id: Long, field: String): Any? = space(id).get().result.get(field)

    private fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }
    /**
     * The first fragment of that type, in pre-order, that is resumed and not hidden. Fragments
     * kept in the back stack are passed over.
     */
    private fun MainActivity.shownFragment(type: Class<*>): Fragment? =
        supportFragmentManager.all().firstOrNull { type.isInstance(it) && it.isResumed && !it.isHidden }

    /** A dialog's own window. */
    private fun MainActivity.dialog(type: Class<*>): View? =
        (shownFragment(type) as? androidx.fragment.app.DialogFragment)?.dialog?.window?.decorView

    /**
     * Hidden subtrees add nothing and blank texts are dropped.
     */
    private fun View.texts(): List<String> = when {
        !isShown -> emptyList()
        this is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        this is android.widget.TextView && text.isNotBlank() -> listOf(text.toString())
        else -> emptyList()
    }

    /**
     * Exact, shown text match. The click goes to the first clickable holder, or to the top view if
     * none is clickable.
     */
    private fun View.tap(text: String) {
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is android.widget.TextView && v.text.toString() == text -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view: View = find(this) ?: throw AssertionError("no \"$text\" in ${texts()}")
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
    }

    /** Scrolls the space details until a shown view passes the test, and taps it. */
    private fun MainActivity.tapOnDetails(what: String, test: (View) -> Boolean) {
        // Each pass first searches the bound views and scrolls only when nothing matched. A target
        // at position 5 not yet bound is found on the pass after the scroll to 5.
        val list = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view_space_details)
        fun find(v: View): View? = when {
            !v.isShown -> null
            test(v) -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view: View? = null
        for (position in 0 until list.adapter!!.itemCount) {
            view = find(list)
            if (view != null) break
            list.scrollToPosition(position)
            // The condition is true at once. The call only lets the list bind the rows for the new
            // position.
            AppHost.await("scrolled") { true }
        }
        var target: View = view ?: throw AssertionError("no $what in ${list.texts()}")
        while (!target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
    }

    /** The main screen with the first floor's cards (a tap on a sector shows its spaces). */
    private fun spaces(): MainActivity = AppHost.main().also { main ->
        AppHost.await("floors") { main.screenText().containsAll(listOf("First floor", "Second floor")) }
        // A floor card opens its rooms. Both rooms of the first floor must show.
        main.clickText("First floor")
        AppHost.await("rooms") { main.screenText().containsAll(listOf("Room 101", "Room 102")) }
    }

    /**
     * Room 101 unless a caller passes another id. The details count as open once their room_number
     * is shown.
     */
    private fun details(spaceId: Long = 101): MainActivity = spaces().also { main ->
        main.clickText("Room $spaceId")
        AppHost.await("space details") { main.shownFragment(SpaceDetailsFragment::class.java)?.view?.findViewById<View>(R.id.room_number)?.isShown == true }
    }

    /**
     * Walks the whole window, and the last shown card with that title wins. The colour returned is
     * the card's default background colour.
     */
    private fun cardColor(main: MainActivity, title: String): Int {
        var view: View? = null
        fun find(v: View) {
            if (v is SpaceCardView && v.isShown && (v.findViewById<android.widget.TextView>(R.id.room_number)?.text == title)) view = v
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) }
        }
        find(main.window.decorView)
        return (view as SpaceCardView).cardBackgroundColor.defaultColor
    }

    @Test
    fun sectorsShowColouredCardsThatFollowTheirDocuments() {
        val main = spaces()
        // Room 103 is not among the first floor's cards.
        assertFalse(main.screenText().contains("Room 103"))
        val dirty = cardColor(main, "Room 101")
        // Room 101 starts with a cleanness whose colour differs from Room 102's.
        assertNotEquals(cardColor(main, "Room 102"), dirty)
        // Changing the space document recolours the card without a reload.
        space(101).update("cleanness", "cleaned")
        AppHost.await("recoloured card") { cardColor(main, "Room 101") != dirty }
        // The dotted path updates only key 1 of lang_title, and the card shows the new title.
        space(101).update("lang_title.1", "Room 101A")
        AppHost.await("renamed card") { main.screenText().contains("Room 101A") }
    }

    @Test
    fun sortByPriority() {
        val main = spaces()
        // The sort dialog is a dialog fragment; its items are tapped in its own window.
        main.showSort(main.findViewById(R.id.toolbar))
        val priority = main.getString(R.string.per_priority)
        AppHost.await("sorting dialog") { main.dialog(si.peldero.facility.main.SpacesSortingDialog::class.java)?.texts()?.contains(priority) == true }
        main.dialog(si.peldero.facility.main.SpacesSortingDialog::class.java)!!.tap(priority)
        // The chosen order is held in SpacesPresenter.sortOrder.
        AppHost.await("priority sort") { SpacesPresenter.sortOrder == SpacesPresenter.SortOrder.Priority }
        assertTrue(main.isSortActive())
        // Priority puts the stay-over 102 before the departure 101; the default is the floor's order.
        AppHost.await("priority order") { main.screenText().indexOf("Room 102") in 0 until main.screenText().indexOf("Room 101") }
        main.showSort(main.findViewById(R.id.toolbar))
        val default = main.getString(R.string.fc_default)
        AppHost.await("sorting dialog again") { main.dialog(si.peldero.facility.main.SpacesSortingDialog::class.java)?.texts()?.contains(default) == true }
        main.dialog(si.peldero.facility.main.SpacesSortingDialog::class.java)!!.tap(default)
        AppHost.await("default order") { main.screenText().indexOf("Room 101") in 0 until main.screenText().indexOf("Room 102") }
    }

    @Test
    fun filterScreenChoosesResetsAndSavesPerFacility() {
        val main = spaces()
        // showFilter only records the intent, which is launched here.
        main.showFilter()
        val intent = shadowOf(main).nextStartedActivity
        val filter = AppHost.start(SpacesFilterActivity::class.java, intent).get()
        val stayOver = filter.getString(R.string.stayover)
        AppHost.await("filter items") { filter.screenText().contains(stayOver) }
        filter.clickText(stayOver)
        filter.click(R.id.btn_done)
        // The filter is saved for facility 1, as SpaceFilterUtil.isFilterActive(1) shows.
        assertTrue(filter.isFinishing && SpaceFilterUtil.isFilterActive(1))
        // Handing back RESULT_OK makes the main screen apply the saved filter, leaving only the
        // stay-over Room 102.
        shadowOf(main).receiveResult(intent, android.app.Activity.RESULT_OK, null)
        AppHost.await("stay-over rooms only") { main.screenText().contains("Room 102") && !main.screenText().contains("Room 101") }
        // The same intent opens the filter again. Reset then done clears the saved filter.
        val again = AppHost.start(SpacesFilterActivity::class.java, intent).get()
        AppHost.await("filter items again") { again.screenText().contains(stayOver) }
        again.click(R.id.btn_reset)
        again.click(R.id.btn_done)
        assertFalse(SpaceFilterUtil.isFilterActive(1))
    }

    @Test
    fun toolbarSearchNarrowsTheCards() {
        val main = spaces()
        val toolbar = main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        AppHost.await("search item") { toolbar.menu.findItem(R.id.search)?.isVisible == true }
        // Runs the search item as if tapped, which opens the search view.
        toolbar.menu.performIdentifierAction(R.id.search, 0)
        // The query box is the only EditText among the search view's focusable views.
        val query = main.findViewById<View>(R.id.searchView).getFocusables(View.FOCUS_DOWN).filterIsInstance<android.widget.EditText>().single()
        query.setText("102")
        AppHost.await("only room 102") { main.screenText().contains("Room 102") && !main.screenText().contains("Room 101") }
        // The back and clear buttons sit beside the query box, and both must have icons.
        val backAndClear = (query.parent as android.view.ViewGroup).touchables.filterIsInstance<android.widget.ImageButton>()
        assertTrue(backAndClear.size == 2 && backAndClear.all { it.drawable != null })
        query.setText("999")
        // A query with no match shows the no_match_filter text instead of cards.
        AppHost.await("no match") { main.screenText().contains(main.getString(R.string.no_match_filter)) && !main.screenText().contains("Room 102") }
    }

    @Test
    fun myStatusShowsOnlyTheUsersRooms() {
        // Written before the screen starts: cleanup 1 of Room 102 is assigned to user 8, so the
        // "my" tab must not list it.
        space(102).update("cleanups.1.id_assigned_to", 8L)
        val main = spaces()
        main.clickText(main.getString(R.string.status_my))
        // The "my" tab shows its own fragment, tagged fragment_workday_spaces_my.
        AppHost.await("my sectors") { main.supportFragmentManager.findFragmentByTag("fragment_workday_spaces_my")?.isVisible == true && main.screenText().contains("First floor") }
        main.clickText("First floor")
        AppHost.await("my room") { main.screenText().contains("Room 101") }
        assertFalse(main.screenText().contains("Room 102"))
    }

    @Test
    fun cardTapOpensTheDialogTheGroupsSay() {
        // These group settings are written before the screen starts, and a card tap must then show
        // the pre-space dialog.
        realm.update(
            "settings.groups_show_pre_space_dialog", "<g>3</g>",
            "settings.groups_for_start_cleaning", "<g>3</g>"
        )
        val main = spaces()
        main.clickText("Room 101")
        // The dialog's "start cleaning" entry leads to the space details.
        val startCleaning = main.getString(CommonItem.START_CLEANING.textResId)
        AppHost.await("pre-space dialog") { main.dialog(PreSpaceDialog::class.java)?.texts()?.contains(startCleaning) == true }
        main.dialog(PreSpaceDialog::class.java)!!.tap(startCleaning)
        AppHost.await("details from start cleaning") { main.shownFragment(SpaceDetailsFragment::class.java) != null }
    }

    @Test
    fun cardTapOpensTheMinibarDialog() {
        // Group settings for the minibar dialog; a tap on Room 102 must then open it.
        realm.update("settings.groups_show_pre_space_minibar_dialog", "<g>3</g>")
        val main = spaces()
        main.clickText("Room 102")
        AppHost.await("minibar dialog") { main.shownFragment(PreSpaceMinibarDialog::class.java) != null }
    }

    /** Taps Room 101 on the turn-down tab. */
    private fun turnDownRoom101(): MainActivity = spaces().also { main ->
        main.clickText(main.getString(R.string.turndown))
        // The turn-down tab is the SpacesFragment tagged spaces_2.
        AppHost.await("turn-down sectors") { main.shownFragment(SpacesFragment::class.java)?.tag == "spaces_2" && main.screenText().contains("First floor") }
        main.clickText("First floor")
        AppHost.await("turn-down cards") { main.screenText().contains("Room 101") }
        main.clickText("Room 101")
    }

    @Test
    fun turnDownTabCardOpensTheTurnDownDialog() {
        // Turn-down is switched on, and its dialog is set to show for the group.
        realm.update(
            "settings.turndown_enabled", "1",
            "settings.turndown_enabled_for_groups", "<g>3</g>",
            "settings.groups_show_pre_space_turndown_dialog", "<g>3</g>"
        )
        val main = turnDownRoom101()
        AppHost.await("turn-down dialog") { main.shownFragment(TurnDownDialog::class.java) != null }
        // Each state change draws the row again; its card still opens the dialog.
        listOf(TurnDownDialog.State.IN_PROGRESS to 2L, TurnDownDialog.State.DONE to 4L).forEach { (state, value) ->
            AppHost.await("$state option") { main.dialog(TurnDownDialog::class.java)?.texts()?.contains(main.getString(state.titleResId)) == true }
            main.dialog(TurnDownDialog::class.java)!!.tap(main.getString(state.titleResId))
            AppHost.await("turn-down $state") { ((spaceField(101, "cleanups") as Map<*, *>)["2"] as Map<*, *>)["state"] == value }
            AppHost.await("dialog closed") { main.shownFragment(TurnDownDialog::class.java) == null }
            // The row is drawn again after each write, so the screen settles before Room 101 is
            // tapped again.
            AppHost.settle()
            main.clickText("Room 101")
            AppHost.await("turn-down dialog after $state") { main.shownFragment(TurnDownDialog::class.java) != null }
        }
    }

    @Test
    fun statusCardChangesTheCleanness() {
        val main = details()
        // The right header card opens the cleanness dialog.
        main.click(R.id.right_header_layout)
        val cleaned = main.getString(Cleanness.CLEANED.textResId)
        AppHost.await("cleanness dialog") { main.dialog(si.peldero.facility.spaces.details.CleannessDialog::class.java)?.texts()?.contains(cleaned) == true }
        main.dialog(si.peldero.facility.spaces.details.CleannessDialog::class.java)!!.tap(cleaned)
        // Cleaned is stored as Cleanness.CLEANED.value in the space's cleanness field.
        AppHost.await("cleanness written") { spaceField(101, "cleanness") == Cleanness.CLEANED.value }
    }

    @Test
    fun attributeDialogTogglesAnAttribute() {
        val main = details()
        // The left header card opens the attribute dialog. Adding absence puts
        // SpaceAttribute.ABSENCE.value into the attributes list.
        main.click(R.id.left_header_layout)
        val absence = main.getString(R.string.add_absence)
        AppHost.await("attribute dialog") { main.dialog(si.peldero.facility.spaces.details.AttributeDialog::class.java)?.texts()?.contains(absence) == true }
        main.dialog(si.peldero.facility.spaces.details.AttributeDialog::class.java)!!.tap(absence)
        AppHost.await("absence written") { (spaceField(101, "attributes") as? List<*>)?.contains(SpaceAttribute.ABSENCE.value) == true }
    }

    @Test
    fun squaresOpenConsumptionAndAssignmentLists() {
        val main = details(102)
        // The repairs square opens the TasksFragment in the main screen. Back returns to the
        // details.
        main.tapOnDetails("repairs square") { it.id == R.id.consumption_name && (it as android.widget.TextView).text == main.getString(R.string.repairs) }
        AppHost.await("space repairs") { main.shownFragment(si.peldero.facility.tasks.TasksFragment::class.java) != null }
        main.onBackPressed()
        AppHost.await("back on details") { main.shownFragment(SpaceDetailsFragment::class.java) != null }
        main.tapOnDetails("minibar square") { it.id == R.id.consumption_name && (it as android.widget.TextView).text == main.getString(R.string.minibar) }
        // The minibar square starts ConsumptionDetailsActivity. It is peeked first, because
        // nextStartedActivity would consume it.
        AppHost.await("minibar") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ConsumptionDetailsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun reservationCardOpensTheGuestsAndSopCardTheWebPage() {
        // Group 3's menu items are read and get an extra SOP item with the tag sops_mobile. The
        // test expects the SOP card to show after that.
        val groups = realm.collection("user_groups").document("3").get().result.get("menu_items") as List<*>
        realm.collection("user_groups").document("3").update("menu_items",
            groups + mapOf("id" to 11, "order" to 11, "is_default" to false, "title" to "SOP", "tag" to "sops_mobile"))
        val main = details()
        // The reservation card opens the guests overview. The SOP card then opens a
        // FlexWebFragment.
        main.tapOnDetails("reservation card") { it.id == R.id.guest_info }
        AppHost.await("guests") { main.shownFragment(si.peldero.facility.guests.GuestsOverviewFragment::class.java) != null }
        main.onBackPressed()
        AppHost.await("back on details") { main.shownFragment(SpaceDetailsFragment::class.java) != null }
        main.tapOnDetails("SOP card") { it is android.widget.TextView && it.text == main.getString(R.string.room_sop) }
        AppHost.await("sop page") { main.shownFragment(si.peldero.facility.common.FlexWebFragment::class.java) != null }
    }

    @Test
    fun urgentSpaceCheckIsCompletedByTheCleannessChange() {
        // A task for Room 101, tagged space_check, in state 1 and visible to users 7 and 8.
        realm.collection("assignments").document("507").set(mapOf(
            "id" to 507L, "id_facility" to 1L, "id_space" to 101L, "type" to "task", "id_state" to 1L, "priority" to 9L,
            "message" to "Check room 101 now.", "tags" to listOf("space_check"), "assignees" to listOf(7L),
            "user_ids" to listOf(7L, 8L), "visible_to_user" to listOf(7L, 8L), "sync_flag" to 0L, "created" to Timestamp.now()
        ))
        // The assignment is found in the drawer's quick assignments list.
        val main = AppHost.main().openDrawer("Quick assignments")
        AppHost.await("urgent space check") { main.screenText().any { it.endsWith("Check room 101 now.") } }
        // The progress image of the assignment's row opens the cleanness dialog.
        main.rowView("Check room 101 now.").findViewById<View>(R.id.progress_status_image).performClick()
        val cleaned = main.getString(Cleanness.CLEANED.textResId)
        AppHost.await("cleanness dialog") { main.dialog(si.peldero.facility.spaces.details.CleannessDialog::class.java)?.texts()?.contains(cleaned) == true }
        main.dialog(si.peldero.facility.spaces.details.CleannessDialog::class.java)!!.tap(cleaned)
        AppHost.await("cleanness written") { spaceField(101, "cleanness") == Cleanness.CLEANED.value }
        // Setting the room to cleaned also moves assignment 507 to state 3.
        AppHost.await("urgent check done") { realm.collection("assignments").document("507").get().result.get("id_state") == 3L }
    }

    @Test
    fun squaresOpenTheSpacesTasksRepairsAndFlawCleanings() {
        // A flaw cleaning for Room 101 joins the seeded task and repair, each shown behind its own
        // square.
        realm.update("settings.groups_can_see_quick_inspection", "<g>3</g>")
        realm.collection("assignments").document("508").set(mapOf(
            "id" to 508L, "id_facility" to 1L, "id_space" to 101L, "type" to "flaw_cleaning", "id_state" to 1L, "priority" to 1L,
            "message" to "Dust under the bed.", "assignees" to listOf(7L), "user_ids" to listOf(7L, 8L),
            "visible_to_user" to listOf(7L, 8L), "sync_flag" to 0L, "created" to Timestamp.now()
        ))
        val main = details()
        mapOf(R.string.tasks to "Refill the coffee capsules.", R.string.repairs to "Dripping tap in the bathroom.",
            R.string.flaw_cleaning to "Dust under the bed.").forEach { (square, row) ->
            main.tapOnDetails("square") { it.id == R.id.consumption_name && (it as android.widget.TextView).text == main.getString(square) }
            AppHost.await(row) { main.screenText().any { it.endsWith(row) } }
            main.onBackPressed()
            AppHost.await("back on details") { main.shownFragment(SpaceDetailsFragment::class.java) != null }
        }
    }

    @Test
    fun turnDownRowOfTheStatusCardWritesTheTurnDownState() {
        // Turn-down is switched on for the group. The room is reached from the turn-down tab.
        realm.update("settings.turndown_enabled", "1", "settings.turndown_enabled_for_groups", "<g>3</g>")
        val main = turnDownRoom101()
        AppHost.await("space details") { main.shownFragment(SpaceDetailsFragment::class.java) != null }
        // The turn-down row of the details opens the same dialog. DONE is stored as state 4.
        main.tapOnDetails("turn-down row") { it.id == R.id.turn_down_action }
        val done = main.getString(TurnDownDialog.State.DONE.titleResId)
        AppHost.await("turn-down dialog") { main.dialog(TurnDownDialog::class.java)?.texts()?.contains(done) == true }
        main.dialog(TurnDownDialog::class.java)!!.tap(done)
        AppHost.await("turn-down done") { ((spaceField(101, "cleanups") as Map<*, *>)["2"] as Map<*, *>)["state"] == 4L }
    }

    @Test
    fun leavingTheDetailsEndsTheirWorkerThread() {
        val main = details()
        val presenter = (main.shownFragment(SpaceDetailsFragment::class.java) as SpaceDetailsFragment).spaceDetailsPresenter
        // The presenter's observable dispatcher is read by reflection through its JVM getter name.
        val dispatcher = presenter.javaClass.getMethod("getObservableDispatcher\$facility").invoke(presenter) as ExecutorCoroutineDispatcher
        main.onBackPressed()
        // Leaving the details must shut down the executor behind that dispatcher.
        AppHost.await("details left") { (dispatcher.executor as ExecutorService).isShutdown }
    }
}
