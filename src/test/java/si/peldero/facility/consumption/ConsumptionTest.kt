/*
 * Exercises the minibar consumption screens of the example realm. Records are reached from a
 * space's details, from a task or from the drawer, and are changed through the UI. The stored
 * space_consumptions or assignments documents are then polled until they hold the change.
 * minibarOfRoom102 and editOrangeJuiceOfRecord31 are the shared routes, and each step waits for
 * its text before tapping because the lists fill asynchronously. The tall screen qualifier lets
 * more rows lay out without scrolling.
 */
package si.peldero.facility.consumption

import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import android.view.View
import org.robolectric.Shadows.shadowOf
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.visible
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.consumption.addedit.EditConsumptionActivity
import si.peldero.facility.consumption.details.ConsumptionDetailsActivity
import si.peldero.facility.main
import si.peldero.facility.searchview.MaterialSearchView

@Config(qualifiers = "w480dp-h1600dp")
class ConsumptionTest : AppTest() {

    /**
     * The helpers read the realm's documents straight from Firestore to check what the screens
     * wrote.
     */
    private fun consumptions() = FirebaseFirestore.getInstance().collection("realms").document("demo")
        .collection("space_consumptions")

    private fun stored(): List<Map<String, Any?>> {
        var docs: List<Map<String, Any?>>? = null
        // The listener fires later, so docs stays null until the read completes and the wait polls
        // for it. Each call reads the whole collection again.
        consumptions().get().addOnSuccessListener { q -> docs = q.documents.map { it.data!! } }
        AppHost.await("space consumptions") { docs != null }
        return docs!!
    }

    /** The minibar records of room 102, opened from the space details' minibar square. */
    private fun minibarOfRoom102(): ConsumptionDetailsActivity {
        // Each list step waits for its text before tapping. The minibar square may sit below the
        // fold, so reveal scrolls it into view first.
        val main = AppHost.main().waitUntil("floors") { screenText().contains("First floor") }
        main.clickText("First floor")
        main.waitUntil("room 102") { screenText().contains("Room 102") }.clickText("Room 102")
        main.reveal("Minibar").clickText("Minibar")
        // The record row is recognised by a shown text containing 9.
        return main.started(ConsumptionDetailsActivity::class.java).waitUntil("the record") { screenText().any { it.contains("9") } }
    }

    @Test
    fun spaceDetailsMinibarListsTheRecordsWithTheirItems() {
        val details = minibarOfRoom102()
        details.clickText(details.screenText().first { it.contains("9") })
        details.waitUntil("record items") { screenText().containsAll(listOf("Mineral water 0.5 l", "Beer 0.33 l", "Edit consumption")) }
    }

    @Test
    fun addButtonCreatesAnEmptyRecord() {
        val details = minibarOfRoom102()
        details.click(R.id.consumption_add_button)
        // Two records for space 102 means the new one stands beside the existing one.
        AppHost.await("new record stored") { stored().count { (it["id_space"] as? Number)?.toLong() == 102L } == 2 }
        assertTrue(stored().any { (it["id_space"] as? Number)?.toLong() == 102L && (it["addon_items"] as? Map<*, *>).isNullOrEmpty() })
    }

    @Test
    fun addAsksForTheReservationWhereTheSettingSays() {
        // The setting is written before the screens open, so the add button goes through the
        // reservation choice.
        FirebaseFirestore.getInstance().collection("realms").document("demo").update("settings.enable_space_consumption_on_reservation", "1")
        val details = minibarOfRoom102()
        details.click(R.id.consumption_add_button)
        // The choice is tapped in the dialog's own window. The stored record must then carry
        // reservation 9002.
        clickInDialog("Anna Rossi, Marco Rossi")
        AppHost.await("record on the reservation") { stored().any { (it["id_reservation"] as? Number)?.toLong() == 9002L } }
    }

    /** Opens record 31's edit screen from its row and opens Orange juice's quantity picker there. */
    private fun editOrangeJuiceOfRecord31(details: ConsumptionDetailsActivity): Pair<EditConsumptionActivity, () -> View> {
        // The first tap opens the record and shows its Edit consumption row.
        details.clickText(details.screenText().first { it.contains("9") })
        AppHost.await("edit row") { details.screenText().contains("Edit consumption") }
        details.clickText("Edit consumption")
        val edit = details.started(EditConsumptionActivity::class.java).reveal("Orange juice")
        edit.clickText("Orange juice")
        // rowOf returns a finder rather than a view, so the row is looked up again once the picker
        // appears and rows may have been rebound.
        val row = edit.rowOf("Orange juice")
        edit.waitUntil("quantity picker") { row().findViewById<View>(R.id.select_number_layout).isShown }
        return edit to row
    }

    @Test
    fun editWithTheKeypadKeepsToTheMaximumAndSaves() {
        val details = minibarOfRoom102()
        // Orange juice's row now offers 0 to 4 and the keypad (its maximum is 10).
        val (edit, row) = editOrangeJuiceOfRecord31(details)
        row().findViewById<View>(R.id.consumption_more_holder).performClick()
        AppHost.await("keypad") { edit.supportFragmentManager.fragments.any { f -> f.childFragmentManager.fragments.any { it is ConsumptionQuantityDialog && it.isResumed } } }
        val keypad = edit.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .first { it is ConsumptionQuantityDialog } as ConsumptionQuantityDialog
        val key = { id: Int -> keypad.requireView().findViewById<View>(id) }
        key(R.id.keypad_one).performClick()
        key(R.id.keypad_two).performClick()
        // Keys 1 and 2 give 12, which is over the maximum of 10, so OK is disabled. Two deletes
        // empty the field, and 5 is within range.
        assertFalse("12 is above the maximum", key(R.id.keypad_ok).isEnabled)
        key(R.id.keypad_delete).performClick()
        key(R.id.keypad_delete).performClick()
        key(R.id.keypad_five).performClick()
        key(R.id.keypad_ok).performClick()
        AppHost.await("confirm button") { edit.visible(R.id.menuFab) }
        edit.click(R.id.menuFab)
        // Saving writes 5 into the record's addon_items map under the key this check reads.
        AppHost.await("saved") { (stored().first { (it["id"] as? Number)?.toLong() == 31L }["addon_items"] as Map<*, *>)["24"]?.let { (it as Number).toInt() } == 5 }
    }

    @Test
    fun editedRecordShowsExactlyItsNewItemsOpenOrClosed() {
        val details = minibarOfRoom102()
        val (edit, row) = editOrangeJuiceOfRecord31(details)
        row().findViewById<View>(R.id.consumption_three).performClick()
        AppHost.await("confirm button") { edit.visible(R.id.menuFab) }
        edit.click(R.id.menuFab)
        // The open record now lists its three items once each (its old rows stayed beside it).
        details.waitUntil("new item rows") { screenText().contains("Orange juice") }
        assertEquals(listOf(1, 1, 1), listOf("Mineral water 0.5 l", "Beer 0.33 l", "Edit consumption").map { t -> details.screenText().count { it == t } })
        // Tapping the record row collapses it, so none of its item rows may remain.
        details.clickText(details.screenText().first { it.contains("19") })
        details.waitUntil("no item rows when closed") { screenText().none { it in listOf("Mineral water 0.5 l", "Beer 0.33 l", "Orange juice", "Edit consumption") } }
    }

    @Test
    fun recordForAnUrgentMinibarCheckCompletesIt() {
        val main = AppHost.main()
        // Opened as the task list's minibar-check action opens it, with the task's document id.
        ConsumptionDetailsActivity.newInstance(main, si.peldero.common.models.common.AddonType.MINIBAR, 102, assignmentDocumentReferenceId = "501")
        val details = main.started(ConsumptionDetailsActivity::class.java).waitUntil("the record") { screenText().any { it.contains("9") } }
        details.click(R.id.consumption_add_button)
        // Each outer check reads the assignment anew. A missing id_completed_by becomes false, so
        // the inner wait ends and the outer one tries again until 7 is stored.
        AppHost.await("task completed") {
            var done: Any? = null
            FirebaseFirestore.getInstance().collection("realms").document("demo").collection("assignments").document("501")
                .get().addOnSuccessListener { done = it.get("id_completed_by") ?: false }
            AppHost.await("task") { done != null }
            (done as? Number)?.toLong() == 7L
        }
    }

    @Test
    fun minibarOverviewShowsSummaryAndSpacesWithSearch() {
        // drawerEntry opens the drawer without animation and scrolls until Minibar shows.
        val main = AppHost.main().drawerEntry("Minibar")
        main.waitUntil("summary") { screenText().containsAll(listOf("Summary", "Mineral water 0.5 l", "Beer 0.33 l")) }
        main.clickText("Details")
        main.waitUntil("per space") { screenText().contains("Room 102") }
        // The search view is driven directly. A query that matches no space must hide the room
        // row.
        main.findViewById<MaterialSearchView>(R.id.searchView).apply { showSearch(); setQuery("Chocolate", false) }
        main.waitUntil("no match") { !screenText().contains("Room 102") }
    }
}
