package si.peldero.facility.tasks

import android.app.Activity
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
import si.peldero.facility.AppHost.text
import si.peldero.facility.assignment.detailed.AssignmentDetailedActivity
import si.peldero.facility.tasks.TasksTest.Companion.clickRow
import si.peldero.facility.tasks.TasksTest.Companion.openList
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.main
import si.peldero.facility.tasks.TasksTest.Companion.openTab
import si.peldero.facility.tasks.TasksTest.Companion.dialogClick
import si.peldero.facility.tasks.TasksTest.Companion.dialogTap
import si.peldero.facility.tasks.add.AddTaskActivity

/** Adding a task from the main FAB: rooms, message, the checks of confirm. */
@Config(qualifiers = "w400dp-h2000dp")
class AddTaskTest : AppTest() {

    private fun assignments() = read(
        FirebaseFirestore.getInstance().collection("realms").document("demo").collection("assignments").get()
    ).documents

    private fun addTask(): AddTaskActivity {
        val main = AppHost.main()
        main.openTab("Tasks")
        AppHost.await("the tasks tab") { main.visible(R.id.fab) }
        main.click(R.id.fab)
        return AppHost.start(AddTaskActivity::class.java, shadowOf(main).nextStartedActivity).get().also { add ->
            AppHost.await("the add task screen") { add.screenText().contains("Add task") }
        }
    }

    /** Runs a picker screen opened for a result and hands its result back. */
    private fun <T : Activity> pick(from: Activity, type: Class<T>, choose: (T) -> Unit) {
        val request = shadowOf(from).nextStartedActivityForResult
        val picker = AppHost.start(type, request.intent).get()
        choose(picker)
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        AppHost.await("the picked value") { true }
    }

    private fun AddTaskActivity.confirm() {
        AppHost.await("the confirm button") { visible(R.id.btn_confirm) }
        click(R.id.btn_confirm)
    }

    private fun AddTaskActivity.writeMessage(text: String) {
        clickText(getString(R.string.message))
        runCatching { AppHost.await("the message field") { visible(R.id.task_message_edit_text) } }
            .onFailure { throw AssertionError("no message field: " + screenText()) }
        type(R.id.task_message_edit_text, text)
    }

    private fun AddTaskActivity.chooseRoom101() {
        clickText(getString(R.string.choose_room))
        pick(this, si.peldero.facility.tasks.add.space.AssignmentSpacesActivity::class.java) { spaces ->
            AppHost.await("the rooms") { spaces.screenText().contains("Room 101") }
            spaces.clickText("Room 101")
            AppHost.await("the confirm button") { spaces.visible(R.id.menuFab) }
            spaces.click(R.id.menuFab)
            AppHost.await("the result") { spaces.isFinishing }
        }
        runCatching { AppHost.await("the chosen room") { screenText().any { it.contains("Room 101") } } }
            .onFailure { throw AssertionError("no room: " + screenText()) }
    }

    @Test
    fun roomAndMessageConfirmedWriteTheAssignment() {
        val add = addTask()
        add.chooseRoom101()
        add.writeMessage("Bring an extra pillow.")
        add.confirm()
        AppHost.await("the new assignment") { assignments().any { it.get("message") == "Bring an extra pillow." } }
        val doc = assignments().first { it.get("message") == "Bring an extra pillow." }
        assertEquals(101L, doc.get("id_space"))
        assertEquals("task", doc.get("type"))
    }

    @Test
    fun confirmWithoutRoomOrMessageIsRefused() {
        val add = addTask()
        add.writeMessage("No room given.")
        add.confirm()
        dialogClick(add.getString(R.string.assignment_editor_error_empty_space_or_assignee))
        dialogClick(add.getString(R.string.Okay))
        add.chooseRoom101()
        add.type(R.id.task_message_edit_text, "")
        add.confirm()
        dialogClick(add.getString(R.string.assignment_editor_error_empty_message))
        assertEquals(false, assignments().any { it.get("message") == "No room given." })
    }

    @Test
    fun leavingWithChangesAsksToSave() {
        val add = addTask()
        add.writeMessage("Unsaved words.")
        AppHost.await("the confirm button") { add.visible(R.id.btn_confirm) }
        add.onBackPressedDispatcher.onBackPressed()
        runCatching { dialogClick(add.getString(R.string.changes_not_saved)) }
            .onFailure { throw AssertionError("finishing " + add.isFinishing + ", " + it.message) }
    }

    @Test
    fun editingAnExistingTaskSavesIt() {
        val main = AppHost.main()
        main.openList("Tasks", "Uncompleted", "Refill the coffee capsules.")
        main.clickRow("Refill the coffee capsules.")
        val detail = AppHost.start(AssignmentDetailedActivity::class.java, shadowOf(main).nextStartedActivity).get()
        AppHost.await("the detail") { detail.screenText().any { it.endsWith("Refill the coffee capsules.") } }
        shadowOf(detail).clickMenuItem(1)
        val edit = AppHost.start(AddTaskActivity::class.java, shadowOf(detail).nextStartedActivity).get()
        runCatching { AppHost.await("the edit screen") { edit.screenText().contains("Edit task") && edit.visible(R.id.task_message_edit_text) } }
            .onFailure { throw AssertionError("edit screen: " + edit.screenText()) }
        assertEquals("Refill the coffee capsules.", edit.text(R.id.task_message_edit_text))
        edit.type(R.id.task_message_edit_text, "Refill the coffee and tea.")
        edit.confirm()
        AppHost.await("the changed message") {
            read(FirebaseFirestore.getInstance().collection("realms").document("demo").collection("assignments")
                .document("505").get()).get("message") == "Refill the coffee and tea."
        }
    }

    @Test
    fun showInFutureRepeatingWeeklyUntilDepartureIsSaved() {
        val add = addTask()
        add.chooseRoom101()
        add.writeMessage("Water the plants.")
        add.clickText(add.getString(R.string.future_date))
        dialogTap(R.id.repeat_holder)
        dialogTap(R.id.btn_repeat_type_weekly)
        dialogTap(R.id.radio_btn_ends_on_guest_departure)
        dialogTap(R.id.btn_repeat_done)
        dialogTap(R.id.btn_confirm)
        add.confirm()
        AppHost.await("the new assignment") { assignments().any { it.get("message") == "Water the plants." } }
        val doc = assignments().first { it.get("message") == "Water the plants." }
        val repeating = doc.get("repeating_data").toString()
        assertTrue(repeating, repeating.contains("WEEKLY") && repeating.contains("GUEST_STAY"))
        assertTrue(doc.get("show_in_future") != null)
    }
}
