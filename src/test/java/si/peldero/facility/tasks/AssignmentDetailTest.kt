package si.peldero.facility.tasks

import si.peldero.facility.tasks.TasksTest.Companion.read
import com.google.firebase.firestore.FirebaseFirestore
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

/** The assignment detail opened from a list row, and what it does. */
@Config(qualifiers = "w400dp-h2000dp")
class AssignmentDetailTest : AppTest() {

    private val realm get() = FirebaseFirestore.getInstance().collection("realms").document("demo")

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
        assertTrue(detail.screenText().toString(), detail.screenText().containsAll(listOf("Plumber booked for 11:00.", "Plumbing")))
        detail.type(R.id.comment_entry, "Washer replaced.")
        detail.click(R.id.btn_add_comment)
        AppHost.await("the comment written") {
            val comments = read(realm.collection("assignments").document("502").get()).get("comments") as List<*>
            comments.any { (it as Map<*, *>)["comment"] == "Washer replaced." }
        }
        AppHost.await("the comment shown") { detail.screenText().contains("Washer replaced.") }
    }

    @Test
    fun onHoldDetailShowsTheHold() {
        val detail = detail("Repairs", "Bedside lamp flickers.", "On hold")
        assertTrue(detail.screenText().contains("Waiting for a new bulb."))
        assertTrue(detail.visible(R.id.assignment_on_hold_image_holder))
    }

    @Test
    fun materialConsumptionQuantitiesAreSaved() {
        val detail = detail("Repairs", "Dripping tap in the bathroom.")
        detail.clickText(detail.getString(R.string.add_consumption))
        val edit = AppHost.start(EditConsumptionActivity::class.java, shadowOf(detail).nextStartedActivity).get()
        AppHost.await("the parts") { edit.screenText().contains("Tap washer") }
        edit.clickText("Tap washer")
        runCatching { AppHost.await("the quantities") { edit.rowView("Tap washer").findViewById<View>(R.id.select_number_layout).isShown } }
            .onFailure { throw AssertionError("no quantities: " + edit.screenText()) }
        edit.rowView("Tap washer").findViewById<View>(R.id.consumption_two).performClick()
        AppHost.await("the confirm button") { edit.visible(R.id.menuFab) }
        edit.click(R.id.menuFab)
        AppHost.await("the consumption written") {
            read(realm.collection("facilities").document("1").collection("assignment_consumptions").get()).documents
                .any { it.data.toString().contains("29") }
        }
    }
}
