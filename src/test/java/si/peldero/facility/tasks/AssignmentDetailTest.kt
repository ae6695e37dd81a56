/*
 * Drives the assignment detail screen end to end under Robolectric, against documents in the
 * "demo" realm of Firestore. Each test opens a bottom tab and its sub-tab on the main activity and
 * taps a row. It then starts the detail activity from the intent the main activity recorded, and
 * checks what the detail shows and what it writes back. Tests that need more data patch realm
 * documents before the screen opens, so the list and the detail read the patched state. Both
 * writes and screen updates happen asynchronously, so every check polls through AppHost.await,
 * either on the screen text or on a stored document read back with read.
 */
package si.peldero.facility.tasks

import si.peldero.facility.tasks.TasksTest.Companion.read
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.type
import si.peldero.facility.AppHost.visible
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.assignment.detailed.AssignmentDetailedActivity
import si.peldero.facility.consumption.addedit.EditConsumptionActivity
import si.peldero.facility.main
import si.peldero.facility.tasks.TasksTest.Companion.clickRow
import si.peldero.facility.tasks.TasksTest.Companion.rowView
import android.view.View
import si.peldero.facility.tasks.TasksTest.Companion.openList
import si.peldero.facility.tasks.TasksTest.Companion.dialogClick
import com.google.firebase.Timestamp
import java.time.Instant
import java.util.Date

/** The assignment detail opened from a list row, and what it does. */
@Config(qualifiers = "w400dp-h2000dp")
class AssignmentDetailTest : AppTest() {

    /**
     * A getter, so every use calls FirebaseFirestore.getInstance() again instead of keeping one
     * reference in the test object.
     */
    private val realm get() = FirebaseFirestore.getInstance().collection("realms").document("demo")
    /**
     * Timestamps counted in minutes from one fixed instant, so the order of "created" values is
     * deterministic; for example, at(50) is 3000 seconds after the base instant.
     */
    private fun at(minute: Int) = Timestamp(Date.from(Instant.parse("2024-05-01T07:00:00Z").plusSeconds(60L * minute)))
    /**
     * Builds one userfiles entry. The filename is the id, a dash and the name, so file(71,
     * "tap.jpg", …) stores "71-tap.jpg". The extension is whatever follows the first dot.
     */
    private fun file(id: Long, name: String, type: String) = mapOf("id" to id, "created" to at(0), "id_created_by" to 8L,
        "filename" to "$id-$name", "originalname" to name, "type" to type, "extension" to name.substringAfter("."))

    /**
     * Robolectric only records the intent a click would start, so the detail is launched by
     * handing that recorded intent to AppHost.start. The wait then holds until some shown text
     * ends with the row text, since shown titles may carry a prefix.
     */
    private fun detail(tab: String, row: String, sub: String = "Uncompleted"): AssignmentDetailedActivity {
        val main = AppHost.main()
        main.openList(tab, sub, row)
        main.clickRow(row)
        return AppHost.start(AssignmentDetailedActivity::class.java, shadowOf(main).nextStartedActivity).get().also { d ->
            AppHost.await("the detail") { d.screenText().any { it.endsWith(row) } }
        }
    }

    @Test
    fun detailShowsItsSectionsAndAddsAComment() {
        val detail = detail("Repairs", "Dripping tap in the bathroom.")
        // The assertion message is the full screen text, so a failure reports what was actually
        // displayed.
        assertTrue(detail.screenText().toString(), detail.screenText().containsAll(listOf("Plumber booked for 11:00.", "Plumbing")))
        detail.type(R.id.comment_entry, "Washer replaced.")
        detail.click(R.id.btn_add_comment)
        // Polls document 502 until its comments array holds an entry with this text; only after
        // the write is seen does the test wait for the comment on screen.
        AppHost.await("the comment written") {
            val comments = read(realm.collection("assignments").document("502").get()).get("comments") as List<*>
            comments.any { (it as Map<*, *>)["comment"] == "Washer replaced." }
        }
        AppHost.await("the comment shown") { detail.screenText().contains("Washer replaced.") }
    }

    @Test
    fun onHoldDetailShowsAndReleasesTheHold() {
        // Held assignments are listed under the "On hold" sub-tab, so the row is looked up there
        // rather than under the default sub-tab.
        val detail = detail("Repairs", "Bedside lamp flickers.", "On hold")
        assertTrue(detail.screenText().contains("Waiting for a new bulb."))
        detail.click(R.id.assignment_on_hold_image_holder)
        dialogClick(detail.getString(R.string.yes))
        // Success means the on_hold field reads as null, which covers both a removed field and one
        // set to null.
        AppHost.await("hold released") { read(realm.collection("assignments").document("504").get()).get("on_hold") == null }
    }

    @Test
    fun detailShowsGuestsSubAssignmentsMediaAndDocuments() {
        realm.collection("reservations").document("9001").update("status", 4L) // John Smith checked in to room 101
        // One image and one document, so both the photo view and the document list have something
        // to show.
        realm.collection("assignments").document("502").update("userfiles", listOf(file(71, "tap.jpg", "image"), file(72, "invoice.pdf", "document")))
        // id_parent 502 makes this a sub-assignment of the repair that is about to be opened. It
        // is written before the detail opens, so the detail's first load already includes it.
        realm.collection("assignments").document("508").set(mapOf("id" to 508L, "id_facility" to 1L, "id_parent" to 502L,
            "id_space" to 101L, "type" to "repair", "id_state" to 1L, "message" to "Order spare washers.", "created" to at(50),
            "id_created_by" to 8L, "assignees" to listOf(7L), "user_ids" to listOf(7L, 8L), "visible_to_user" to listOf(7L, 8L), "sync_flag" to 0L))
        val detail = detail("Repairs", "Dripping tap in the bathroom.")
        // A timeout is rethrown as an AssertionError carrying the screen text, which shows which
        // of the three expected sections never appeared.
        runCatching { AppHost.await("the sections") { detail.screenText().containsAll(listOf("John Smith", "invoice")) && detail.screenText().any { it.endsWith("Order spare washers.") } } }
            .onFailure { throw AssertionError("sections: " + detail.screenText()) }
        assertTrue(detail.visible(R.id.photo_view_image))
        // Tapping a sub-assignment row starts another AssignmentDetailedActivity, which is checked
        // through the component of the next started intent.
        detail.clickRow("Order spare washers.")
        assertEquals(AssignmentDetailedActivity::class.java.name, shadowOf(detail).nextStartedActivity.component?.className)
    }

    @Test
    fun timelineShowsMoreAndLess() {
        // Five timeline entries, one minute apart, each with its message under lang_messages key
        // "1".
        realm.collection("assignments").document("502").update("timeline",
            (1..5).map { mapOf("id" to it.toLong(), "created" to at(it), "lang_messages" to mapOf("1" to "Timeline step $it")) })
        val detail = detail("Repairs", "Dripping tap in the bathroom.")
        fun steps() = detail.screenText().count { it.contains("Timeline step") }
        // The collapsed timeline shows three of the five steps. "See more" expands it to all five
        // and "See less" collapses it back to three.
        AppHost.await("three steps") { steps() == 3 }
        detail.clickText(detail.getString(R.string.see_more))
        AppHost.await("all steps") { steps() == 5 }
        detail.clickText(detail.getString(R.string.see_less))
        AppHost.await("three steps again") { steps() == 3 }
    }

    @Test
    fun materialConsumptionQuantitiesAreSaved() {
        val detail = detail("Repairs", "Dripping tap in the bathroom.")
        detail.clickText(detail.getString(R.string.add_consumption))
        // The consumption editor is started from the intent the detail activity recorded, the same
        // way the detail itself was started.
        val edit = AppHost.start(EditConsumptionActivity::class.java, shadowOf(detail).nextStartedActivity).get()
        AppHost.await("the parts") { edit.screenText().contains("Tap washer") }
        edit.clickText("Tap washer")
        // The quantity selector in the part's row is shown only after the part has been tapped, so
        // the test waits for it before choosing an amount.
        runCatching { AppHost.await("the quantities") { edit.rowView("Tap washer").findViewById<View>(R.id.select_number_layout).isShown } }
            .onFailure { throw AssertionError("no quantities: " + edit.screenText()) }
        // Choosing the consumption_two button must set the row's quantity text to "2", which the
        // next wait checks.
        edit.rowView("Tap washer").findViewById<View>(R.id.consumption_two).performClick()
        AppHost.await("the quantity") { edit.rowView("Tap washer").findViewById<android.widget.TextView>(R.id.consumption_item_quantity).text == "2" }
        AppHost.await("the confirm button") { edit.visible(R.id.menuFab) }
        edit.click(R.id.menuFab)
        // Passes once any assignment_consumptions document of facility 1 has a new_addon_items
        // field whose toString() contains "29". This is a substring test, not an exact match on an
        // item.
        AppHost.await("the consumption written") {
            read(realm.collection("facilities").document("1").collection("assignment_consumptions").get()).documents
                .any { it.get("new_addon_items").toString().contains("29") }
        }
        // After the editor saves, the detail activity is expected to list the consumed part as
        // well.
        runCatching { AppHost.await("the consumption row") { detail.screenText().contains("Tap washer") } }
            .onFailure { throw AssertionError("no consumption row: " + detail.screenText()) }
    }
}
