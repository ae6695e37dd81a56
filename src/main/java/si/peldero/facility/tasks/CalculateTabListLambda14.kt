package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class CalculateTabListLambda14(private val assignmentDataItem: AssignmentDataItem, private val fragment: TasksFragment, private val tabMap: MutableMap<*, *>, groupBy: AssignmentsPresenter.GroupBy) : (TasksTabItem) -> Unit {
    override fun invoke(tab: TasksTabItem) {
        // Forwards the given tab and this assignment item to the fragment for updating.
        fragment.updateTab(tab, assignmentDataItem)
    }
}
