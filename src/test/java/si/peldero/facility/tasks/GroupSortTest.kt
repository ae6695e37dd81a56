/*
 * Tests the group-and-sort screen reached from the tasks tab toolbar. groupScreen opens the list,
 * calls showGroupBy, and starts AssignmentGroupActivity from the intent recorded for a result.
 * Each test then hands the group screen's result code and data back to the main activity with
 * receiveResult, since Robolectric does not deliver results between activities on its own. The
 * chosen grouping, sort order and parent-only flag are global fields of AssignmentsPresenter, so
 * defaults() restores them after every test.
 */
package si.peldero.facility.tasks

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.main
import si.peldero.facility.tasks.TasksTest.Companion.openList
import si.peldero.facility.main.MainActivity
import si.peldero.facility.tasks.group.AssignmentGroupActivity

/** The group/sort screen opened from the tasks tab's toolbar. */
@Config(qualifiers = "w400dp-h2000dp")
class GroupSortTest : AppTest() {

    @After
    fun defaults() {
        AssignmentsPresenter.groupBy = AssignmentsPresenter.GROUP_BY_DEFAULT
        AssignmentsPresenter.sortOrder = AssignmentsPresenter.SORT_ORDER_DEFAULT
        AssignmentsPresenter.showOnlyParent = true
    }

    private fun groupScreen(): Pair<MainActivity, AssignmentGroupActivity> {
        val main = AppHost.main()
        main.openList("Tasks", "Uncompleted", "Refill the coffee capsules.")
        // showGroupBy takes the toolbar as its view argument and starts the group screen for a
        // result.
        main.showGroupBy(main.findViewById(R.id.toolbar))
        val request = shadowOf(main).nextStartedActivityForResult
        val group = AppHost.start(AssignmentGroupActivity::class.java, request.intent).get()
        // The per-priority choice appearing is taken as the sign that the screen has loaded its
        // choices.
        AppHost.await("the choices") { group.screenText().contains(group.getString(R.string.per_priority)) }
        return main to group
    }


    @Test
    fun choosingPriorityGroupsTheTabsByPriority() {
        val (main, group) = groupScreen()
        group.clickText(group.getString(R.string.per_priority))
        group.click(R.id.assignment_group_action_confirm)
        // Passes the group screen's result back to the main activity, which applies the chosen
        // grouping to AssignmentsPresenter.groupBy.
        shadowOf(main).receiveResult(group.intent, shadowOf(group).resultCode, shadowOf(group).resultIntent)
        AppHost.await("grouped by priority") { AssignmentsPresenter.groupBy == AssignmentsPresenter.GroupBy.Priority }
        // After regrouping, the same row must still be listed, so changing the grouping must not
        // empty the list.
        AppHost.await("the tasks still listed") { main.screenText().any { it.endsWith("Refill the coffee capsules.") } }
    }

    @Test
    fun resetGoesBackToTheDefaults() {
        val (main, group) = groupScreen()
        group.clickText(group.getString(R.string.per_priority))
        // Reset is pressed after picking priority, so the confirmed result must carry the default
        // grouping instead of the earlier pick.
        group.click(R.id.assignment_group_action_reset)
        group.click(R.id.assignment_group_action_confirm)
        shadowOf(main).receiveResult(group.intent, shadowOf(group).resultCode, shadowOf(group).resultIntent)
        // A wait whose condition is always true, used only to let the main looper run queued work
        // before the assertion.
        AppHost.await("the result") { true }
        assertEquals(AssignmentsPresenter.GroupBy.Default, AssignmentsPresenter.groupBy)
    }
}
