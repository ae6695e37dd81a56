package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class CalculateTabListLambda18(private val assignmentDataItem: AssignmentDataItem, private val fragment: TasksFragment, private val tabMap: MutableMap<*, *>, groupBy: AssignmentsPresenter.GroupBy) : (TasksTabItem) -> Unit {
    override fun invoke(tab: TasksTabItem) {
        // Passes the received tab and this assignment item to the fragment's updateTab.
        fragment.updateTab(tab, assignmentDataItem)
    }
}
