/*
 * Follows one reassignment across three activities, logged in as the supervisor. The steps go from
 * the task list, to the detail opened from a row, to AssignmentUsersActivity, which the detail
 * starts for a result from the "assign" choice in its state dialog. The users screen lists groups
 * first and then the users of the group that was tapped. Confirming sets its result, which the
 * test feeds back to the detail so that it writes the new assignee into document 506. It reads the
 * stored document through realm and read from the lofo package.
 */
package si.peldero.facility.tasks

import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import si.peldero.facility.AppHost
import si.peldero.facility.main
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.visible
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.assignment.detailed.AssignmentDetailedActivity
import si.peldero.facility.lofo.read
import si.peldero.facility.lofo.realm
import si.peldero.facility.tasks.TasksTest.Companion.clickRow
import si.peldero.facility.tasks.TasksTest.Companion.dialogClick
import si.peldero.facility.tasks.TasksTest.Companion.openList
import si.peldero.facility.tasks.add.user.AssignmentUsersActivity

/** Reassigning an assignment from its detail through the users screen. */
@Config(qualifiers = "w400dp-h2000dp")
class ReassignTest : AppTest() {

    @Test
    fun supervisorReassignsThroughTheUsersScreen() {
        val main = AppHost.main("supervisor", "letmein")
        main.openList("Tasks", "Uncompleted", "Check the hallway lights.")
        main.clickRow("Check the hallway lights.")
        val detail = AppHost.start(AssignmentDetailedActivity::class.java, shadowOf(main).nextStartedActivity).get()
        // The state icon is waited for because it is shown only once the detail has loaded the
        // assignment.
        AppHost.await("the state icon") { detail.visible(R.id.assignment_status_image_holder) }
        detail.click(R.id.assignment_status_image_holder)
        dialogClick(detail.getString(R.string.assign))
        // This must be the for-result request, since its intent is both used to start the users
        // screen and handed back later with the result.
        val request = shadowOf(detail).nextStartedActivityForResult
        val users = AppHost.start(AssignmentUsersActivity::class.java, request.intent).get()
        // Failures rethrow with the users screen's text, so a missing group shows what was listed
        // instead.
        runCatching { AppHost.await("the groups") { users.screenText().contains("Sobarica") } }.onFailure { throw AssertionError("groups: " + users.screenText()) }
        users.clickText("Sobarica")
        runCatching { AppHost.await("the users") { users.screenText().contains("Mia Maid") } }.onFailure { throw AssertionError("users: " + users.screenText()) }
        users.clickText("Mia Maid")
        AppHost.await("the confirm button") { users.visible(R.id.menuFab) }
        // The confirm button is shown only after a user has been picked, hence the wait before
        // clicking it.
        users.click(R.id.menuFab)
        // The detail receives the users screen's result, which triggers the write to the stored
        // assignment.
        shadowOf(detail).receiveResult(request.intent, shadowOf(users).resultCode, shadowOf(users).resultIntent)
        // The test expects user id 7 in the assignees once Mia Maid has been picked.
        AppHost.await("the new assignee") { (realm().collection("assignments").document("506").read("assignees") as List<*>).contains(7L) }
    }
}
