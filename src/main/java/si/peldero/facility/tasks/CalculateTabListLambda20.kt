package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class CalculateTabListLambda20(private val assignmentDataItem: AssignmentDataItem, private val fragment: TasksFragment, private val tabMap: MutableMap<*, *>, groupBy: AssignmentsPresenter.GroupBy) : (TasksTabItem) -> Unit {
    override fun invoke(tab: TasksTabItem) {
        // The fragment updates the received tab using this assignment item.
        fragment.updateTab(tab, assignmentDataItem)
    }
}
