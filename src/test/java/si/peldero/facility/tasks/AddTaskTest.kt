/*
 * Tests the add and edit task screen against the demo realm. Each test opens AddTaskActivity from
 * a tab's FAB or from a task's detail, fills in rooms, message and options, confirms, and then
 * polls the assignments collection for what the screen wrote. Robolectric only records started
 * activities, so the tests start each screen from the recorded intent and hand picker results back
 * through pick. Written documents are found by their message text, so each test uses a message of
 * its own.
 */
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
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import server.RealmServer
import si.peldero.common.models.AssignmentAllocationType
import si.peldero.common.models.AssignmentPriority
import si.peldero.common.models.AssignmentTag
import si.peldero.common.models.AssignmentType
import si.peldero.common.utils.getAttachmentFile
import si.peldero.facility.tasks.TasksTest.Companion.rowView
import si.peldero.facility.tasks.add.code.AssignmentCodesActivity
import si.peldero.facility.tasks.add.user.AssignmentUsersActivity

/** Adding a task from the main FAB: rooms, message, the checks of confirm. */
@Config(qualifiers = "w400dp-h2000dp")
class AddTaskTest : AppTest() {

    /**
     * Lists every assignment of the demo realm through TasksTest's read, fresh on each call.
     */
    private fun assignments() = read(
        FirebaseFirestore.getInstance().collection("realms").document("demo").collection("assignments").get()
    ).documents

    /**
     * Opens the tab and waits for its FAB, then starts the add screen from the intent the FAB
     * recorded. title is the heading expected for that tab, for example Add repair on Repairs.
     */
    private fun addTask(tab: String = "Tasks", title: String = "Add task"): AddTaskActivity {
        val main = AppHost.main()
        main.openTab(tab)
        AppHost.await("the ${tab.lowercase()} tab") { main.visible(R.id.fab) }
        main.click(R.id.fab)
        return AppHost.start(AddTaskActivity::class.java, shadowOf(main).nextStartedActivity).get().also { add ->
            AppHost.await("the add screen") { add.screenText().contains(title) }
        }
    }

    /**
     * Waits until at least one document carries the message and returns all that do at that
     * moment. That may be fewer than the screen will write, so a caller that needs a count waits
     * for it.
     */
    private fun newAssignment(message: String): List<com.google.firebase.firestore.DocumentSnapshot> {
        AppHost.await("the new assignment") { assignments().any { it.get("message") == message } }
        return assignments().filter { it.get("message") == message }
    }

    /** Runs a picker screen opened for a result and hands its result back. */
    private fun <T : Activity> pick(from: Activity, type: Class<T>, choose: (T) -> Unit) {
        // Consumes the next activity-for-result request recorded on from and starts that picker.
        // choose then acts in the picker, and the picker's result code and intent are passed back
        // to from as its result.
        val request = shadowOf(from).nextStartedActivityForResult
        val picker = AppHost.start(type, request.intent).get()
        choose(picker)
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        AppHost.await("the picked value") { true }
    }

    /**
     * The scroll sits inside the awaited condition, so it repeats on every poll until the confirm
     * button shows. A timeout becomes an error that lists the screen text.
     */
    private fun AddTaskActivity.confirm() {
        val list = findViewById<RecyclerView>(R.id.list)
        // past a tall photo row, again after each relayout of the rows
        runCatching { AppHost.await("the confirm button") { list.scrollToPosition(list.adapter!!.itemCount - 1); visible(R.id.btn_confirm) } }
            .onFailure { throw AssertionError("no confirm button: " + screenText()) }
        click(R.id.btn_confirm)
    }

    private fun AddTaskActivity.writeMessage(text: String) {
        // Tapping the Message row must reveal the message field. A missing field is reported with
        // the screen text.
        clickText(getString(R.string.message))
        runCatching { AppHost.await("the message field") { visible(R.id.task_message_edit_text) } }
            .onFailure { throw AssertionError("no message field: " + screenText()) }
        type(R.id.task_message_edit_text, text)
    }

    /**
     * Opens the rooms picker, selects Room 101, confirms with menuFab and waits for the picker to
     * finish. The add screen must then list the room.
     */
    private fun AddTaskActivity.chooseRoom101() {
        clickText(getString(R.string.choose_room))
        pick(this, si.peldero.facility.tasks.add.space.AssignmentSpacesActivity::class.java) { spaces ->
            AppHost.await("the rooms") { spaces.screenText().contains("Room 101") }
            AppHost.settle() // the rows show before the list has taken their selection state, step by step on the main looper
            spaces.clickText("Room 101")
            // menuFab is pressed only after it has been awaited following the row tap.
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
        // The room becomes id_space 101, and a task added from the Tasks tab is written with type
        // task.
        AppHost.await("the new assignment") { assignments().any { it.get("message") == "Bring an extra pillow." } }
        val doc = assignments().first { it.get("message") == "Bring an extra pillow." }
        assertEquals(101L, doc.get("id_space"))
        assertEquals("task", doc.get("type"))
    }

    @Test
    fun confirmWithoutRoomOrMessageIsRefused() {
        // Confirm is tried twice: first without a room, then with a room but an emptied message.
        // Each attempt must be refused by its own error dialog.
        val add = addTask()
        add.writeMessage("No room given.")
        add.confirm()
        dialogClick(add.getString(R.string.assignment_editor_error_empty_space_or_assignee))
        // The first error dialog is closed with Okay before the room is chosen.
        dialogClick(add.getString(R.string.Okay))
        add.chooseRoom101()
        add.type(R.id.task_message_edit_text, "")
        add.confirm()
        dialogClick(add.getString(R.string.assignment_editor_error_empty_message))
        // No document with the first message exists, so the refused confirms wrote nothing under
        // it.
        assertEquals(false, assignments().any { it.get("message") == "No room given." })
    }

    @Test
    fun leavingWithChangesAsksToSave() {
        val add = addTask()
        add.writeMessage("Unsaved words.")
        AppHost.await("the confirm button") { add.visible(R.id.btn_confirm) }
        // Back goes through the dispatcher. If the changes_not_saved dialog does not appear, the
        // failure reports whether the screen was finishing instead.
        add.onBackPressedDispatcher.onBackPressed()
        runCatching { dialogClick(add.getString(R.string.changes_not_saved)) }
            .onFailure { throw AssertionError("finishing " + add.isFinishing + ", " + it.message) }
    }

    /** Opens the edit screen of the task with the message, from its detail (by default opened from the Uncompleted list). */
    private fun editTask(message: String, open: Activity.() -> Unit = { openList("Tasks", "Uncompleted", message); clickRow(message) }): AddTaskActivity {
        val main = AppHost.main()
        main.open()
        val detail = AppHost.start(AssignmentDetailedActivity::class.java, shadowOf(main).nextStartedActivity).get()
        AppHost.await("the detail") { detail.screenText().any { it.endsWith(message) } }
        // Menu item 1 of the detail starts the edit screen, which is then launched from the
        // recorded intent.
        shadowOf(detail).clickMenuItem(1)
        val edit = AppHost.start(AddTaskActivity::class.java, shadowOf(detail).nextStartedActivity).get()
        runCatching { AppHost.await("the edit screen") { edit.screenText().contains("Edit task") && edit.visible(R.id.task_message_edit_text) } }
            .onFailure { throw AssertionError("edit screen: " + edit.screenText()) }
        // The edit screen must open with the task's current message before the test changes it.
        assertEquals(message, edit.text(R.id.task_message_edit_text))
        return edit
    }

    private fun assignment(id: String) =
        read(FirebaseFirestore.getInstance().collection("realms").document("demo").collection("assignments").document(id).get())

    @Test
    fun editingAnExistingTaskSavesIt() {
        val edit = editTask("Refill the coffee capsules.")
        edit.type(R.id.task_message_edit_text, "Refill the coffee and tea.")
        edit.confirm()
        // The change is checked on document 505, the demo task that carries this message.
        AppHost.await("the changed message") { assignment("505").get("message") == "Refill the coffee and tea." }
    }

    @Test
    fun editingAnUrgentTaskKeepsItUrgent() {
        // This task is opened directly by its id 501 as a Task rather than from a list.
        val edit = editTask("Guest asks for two extra towels.") {
            AssignmentDetailedActivity.newInstance(this, "501", type = AssignmentType.Task)
        }
        edit.type(R.id.task_message_edit_text, "Guest asks for three extra towels.")
        edit.confirm()
        AppHost.await("the changed message") { assignment("501").get("message") == "Guest asks for three extra towels." }
        // Priority is read as a Number, since Firestore returns whole numbers as Long.
        assertEquals(AssignmentPriority.Urgent.value, (assignment("501").get("priority") as Number).toInt())
    }

    @Test
    fun showInFutureRepeatingWeeklyUntilDepartureIsSaved() {
        val add = addTask()
        add.chooseRoom101()
        add.writeMessage("Water the plants.")
        add.clickText(add.getString(R.string.future_date))
        // Opens the repeat settings inside the future-date dialog.
        dialogTap(R.id.repeat_holder)
        dialogTap(R.id.btn_repeat_type_weekly)
        // Monday is preselected; Thursday and Saturday join it.
        listOf(R.string.thursday_short, R.string.saturday_short).forEach { dialogClick(add.getString(it)) }
        dialogTap(R.id.radio_btn_ends_on_guest_departure)
        dialogTap(R.id.btn_repeat_done)
        // This btn_confirm closes the date dialog. add.confirm then confirms the task itself.
        dialogTap(R.id.btn_confirm)
        add.confirm()
        AppHost.await("the new assignment") { assignments().any { it.get("message") == "Water the plants." } }
        val doc = assignments().first { it.get("message") == "Water the plants." }
        val repeating = doc.get("repeating_data").toString()
        // repeating_data is matched through its string form, so only the presence of these parts
        // is checked. The assertion message shows the whole value.
        assertTrue(repeating, repeating.contains("WEEKLY") && repeating.contains("GUEST_STAY") && repeating.contains("\"days_of_week\":[2,5,7]"))
        assertTrue(doc.get("show_in_future") != null)
    }

    @Test
    fun codePriorityAndReportedByGuestAreWritten() {
        val add = addTask()
        add.chooseRoom101()
        add.clickText(add.getString(R.string.code))
        pick(add, AssignmentCodesActivity::class.java) { codes ->
            runCatching { AppHost.await("the codes") { codes.screenText().any { it.endsWith("Extra towels") } } }
                .onFailure { throw AssertionError("codes: " + codes.screenText()) }
            codes.rowView("Extra towels").performClick()
            AppHost.await("the confirm button") { codes.visible(R.id.menuFab) }
            codes.click(R.id.menuFab)
            AppHost.await("the result") { codes.isFinishing }
        }
        add.clickText(add.getString(R.string.assignment_priority))
        dialogClick(add.getString(AssignmentPriority.High.titleResId))
        add.clickText(add.getString(R.string.reported_by_guest))
        add.writeMessage("Towels for the guest.")
        add.confirm()
        // single fails if the confirm wrote more or fewer than one document with this message.
        val doc = newAssignment("Towels for the guest.").single()
        assertEquals(43L, doc.get("id_assignment_code"))
        assertEquals(AssignmentPriority.High.value.toLong(), doc.get("priority"))
        assertEquals(listOf(AssignmentTag.ReportedByGuest.value), doc.get("tags"))
    }

    @Test
    fun outsourcedRepairIsWritten() {
        // Lets the group see the outsource option. The value is a map keyed by the assignment type
        // repair.
        FirebaseFirestore.getInstance().collection("realms").document("demo").update("assignment_settings.groups_can_see_assignment_outsource", mapOf("repair" to "<g>3</g>"))
        // Add repair is the heading the Repairs tab's add screen must show.
        val add = addTask("Repairs", "Add repair")
        add.chooseRoom101()
        add.clickText(add.getString(R.string.assignment_for_outsourced))
        add.writeMessage("Call the electrician.")
        add.confirm()
        val doc = newAssignment("Call the electrician.").single()
        assertEquals("repair", doc.get("type"))
        // Marking the repair outsourced must write the OutSource tag as the only tag.
        assertEquals(listOf(AssignmentTag.OutSource.value), doc.get("tags"))
    }

    @Test
    fun assigneesAllocatedIndividuallyGetOneAssignmentEach() {
        // A second maid, so the maids' group (picked whole: the users screen picks one user or one group) has two.
        FirebaseFirestore.getInstance().collection("realms").document("demo").collection("users").document("9").set(mapOf("id" to 9L,
            "firstname" to "Nina", "lastname" to "Maid", "username" to "nina", "id_group" to 3L, "id_language" to 1L, "is_active" to true,
            "id_default_facility" to 1L, "visible_facilities" to listOf(1L)))
        val add = addTask()
        add.chooseRoom101()
        add.clickText(add.getString(R.string.person))
        pick(add, AssignmentUsersActivity::class.java) { users ->
            AppHost.await("the groups") { users.screenText().contains("Maid") }
            // The group row's own checkbox is tapped, so the whole Maid group is picked rather
            // than one user.
            users.rowView("Maid").findViewById<android.view.View>(R.id.common_selectable_parent_item_checkbox).performClick()
            AppHost.await("the confirm button") { users.visible(R.id.menuFab) }
            users.click(R.id.menuFab)
            AppHost.await("the result") { users.isFinishing }
        }
        // Allocation is switched from Group to Individual in its dialog, so each user of the group
        // gets a separate assignment.
        add.clickText(add.getString(AssignmentAllocationType.Group.titleResId))
        dialogClick(add.getString(AssignmentAllocationType.Individual.titleResId))
        add.writeMessage("Deep clean the carpet.")
        add.confirm()
        // Both documents are awaited, since they need not be written together. Each must hold
        // exactly one assignee, 7 or 9.
        AppHost.await("one assignment each") { newAssignment("Deep clean the carpet.").size == 2 }
        assertEquals(setOf(listOf(7L), listOf(9L)), newAssignment("Deep clean the carpet.").map { it.get("assignees") }.toSet())
    }

    @Test
    fun takenPhotoIsListedAndUploaded() {
        val add = addTask()
        add.chooseRoom101()
        add.clickText(add.getString(R.string.add_photo_or_video))
        dialogClick(add.getString(R.string.take_photo))
        val camera = shadowOf(add).nextStartedActivityForResult
        // No camera runs. The test reads the Uri the screen passed in EXTRA_OUTPUT and writes a 64
        // by 64 JPEG to the matching attachment file before reporting RESULT_OK.
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        getAttachmentFile(add, photo.lastPathSegment!!).outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // The photo counts as listed only when photos_list is shown and holds exactly one item.
        AppHost.await("the photo listed") { add.visible(R.id.photos_list) && add.findViewById<RecyclerView>(R.id.photos_list).adapter?.itemCount == 1 }
        add.writeMessage("See the stain on the carpet.")
        // Counts .jpg files in RealmServer's files folder. The count taken before confirm keeps
        // the check independent of files already there.
        fun uploaded() = RealmServer.filesFolder().list()!!.count { it.endsWith(".jpg") }
        val before = uploaded()
        add.confirm()
        // Waits for the assignment first, then for exactly one more uploaded file.
        newAssignment("See the stain on the carpet.")
        AppHost.await("the photo uploaded") { uploaded() == before + 1 }
    }
}
