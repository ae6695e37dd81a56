/*
 * Calls the rule functions directly on Assignment objects built in memory: the state-change
 * options, the row's action and the due-time label. These rules read the shared AssignmentSettings
 * object, so each test sets only the fields it needs, and clearSettings nulls them after every
 * test so no group or state setting carries over into the next test. The task helper builds an
 * assignment from a state, a list of assignees and an optional due time in epoch milliseconds.
 */
package si.peldero.facility.tasks

import com.google.firebase.Timestamp
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import si.peldero.common.models.Assignment
import si.peldero.common.models.Assignment.AssignmentItemActionState
import si.peldero.common.models.Assignment.State
import si.peldero.common.models.AssignmentSettings
import si.peldero.common.models.AssignmentState
import si.peldero.facility.AppTest
import si.peldero.facility.util.assignmentStateChangeOptions
import si.peldero.facility.util.calculateDueTime
import si.peldero.facility.util.getAssignmentItemActionState

/** The rules behind the state dialog, the row's action and the due-time label. */
class AssignmentRulesTest : AppTest() {

    /**
     * Runs after every test, because AssignmentSettings is assigned as a global and would
     * otherwise keep one test's settings for the next.
     */
    @After
    fun clearSettings() {
        AssignmentSettings.userGroupId = null
        AssignmentSettings.assignmentStates = null
        AssignmentSettings.groups_can_self_assign = null
        AssignmentSettings.groups_can_reassign = null
    }

    /**
     * A null due leaves due unset, otherwise the milliseconds are wrapped in a Timestamp.
     * Assignees are set after construction through apply.
     */
    private fun task(state: State = State.SUBMITTED, assignees: List<Long> = emptyList(), due: Long? = null) =
        Assignment(stateId = state.value, due = due?.let { Timestamp(Date(it)) }).apply { this.assignees = assignees }

    @Test
    fun stateDialogOffersTheGroupsOtherStatesAndArchiveOnlyWhenDone() {
        // Type "task" allows states 1, 3 and 5. The assertions expect the options to leave out the
        // current state and to add ARCHIVED only from DONE. A "repair" assignment with no
        // configured states gets an empty list.
        AssignmentSettings.assignmentStates = mapOf("task" to listOf(1L, 3L, 5L).associate { it.toString() to AssignmentState(it) })
        assertEquals(listOf(State.DONE), assignmentStateChangeOptions(task()))
        assertEquals(listOf(State.SUBMITTED, State.ARCHIVED), assignmentStateChangeOptions(task(State.DONE)))
        assertEquals(emptyList<State>(), assignmentStateChangeOptions(Assignment(type = "repair")))
    }

    @Test
    fun rowActionFollowsHoldAssigneesAndRights() {
        // Group 3, with the rights strings naming groups inside <g> tags. The steps show the order
        // of precedence. A hold always wins. With no rights configured, the dialog is shown
        // whether or not the task has assignees. Self-assign rights alone give SELF_ASSIGN, rights
        // to both give REASSIGNED_DIALOG, and reassign rights alone give DIRECTLY_TO_REASSIGN.
        AssignmentSettings.userGroupId = 3
        assertEquals(AssignmentItemActionState.ON_HOLD, task().apply { on_hold = Timestamp.now() }.getAssignmentItemActionState(null))
        assertEquals(AssignmentItemActionState.CHANGE_STATE_DIALOG, task(assignees = listOf(7L)).getAssignmentItemActionState(null))
        assertEquals(AssignmentItemActionState.CHANGE_STATE_DIALOG, task().getAssignmentItemActionState(null))
        AssignmentSettings.groups_can_self_assign = mapOf("task" to "<g>3</g>")
        assertEquals(AssignmentItemActionState.SELF_ASSIGN, task().getAssignmentItemActionState(null))
        AssignmentSettings.groups_can_reassign = mapOf("task" to "<g>3</g>")
        assertEquals(AssignmentItemActionState.REASSIGNED_DIALOG, task().getAssignmentItemActionState(null))
        AssignmentSettings.groups_can_self_assign = null
        assertEquals(AssignmentItemActionState.DIRECTLY_TO_REASSIGN, task().getAssignmentItemActionState(null))
    }

    @Test
    fun dueTimeLabels() {
        val context = RuntimeEnvironment.getApplication()
        // Every due time adds or subtracts an extra 30 seconds, so the milliseconds that pass
        // before calculateDueTime runs cannot move the result across a minute boundary. For
        // example, now + 2h 30m 30s still reads "2h 30m".
        val hour = 3600_000L
        val now = System.currentTimeMillis()
        assertNull(task().calculateDueTime(context))
        assertEquals("Time remaining:2h 30m", task(due = now + 2 * hour + 30 * 60_000 + 30_000).calculateDueTime(context))
        // Twenty-six hours overdue is split into "-1d -2h", and the zero minutes are printed as "0
        // m" in this format.
        assertEquals("Overdue:-1d -2h 0 m", task(due = now - 26 * hour - 30_000).calculateDueTime(context))
        assertEquals("Overdue:-5m", task(due = now - 5 * 60_000 - 30_000).calculateDueTime(context))
        // For a done task the label measures completed against due. Completed one hour before due
        // gives "Completed before due:1h 0m".
        val done = task(State.DONE, due = now + hour).apply { completed = Timestamp(Date(now)) }
        assertEquals("Completed before due:1h 0m", done.calculateDueTime(context))
    }
}
