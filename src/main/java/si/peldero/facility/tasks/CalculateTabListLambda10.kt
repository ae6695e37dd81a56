package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class CalculateTabListLambda10(private val assignmentDataItem: AssignmentDataItem, private val fragment: TasksFragment, private val tabMap: MutableMap<*, *>, groupBy: AssignmentsPresenter.GroupBy) : (TasksTabItem) -> Unit {
    override fun invoke(tab: TasksTabItem) {
        // Hands each tab given here to the fragment together with this assignment item.
        fragment.updateTab(tab, assignmentDataItem)
    }
}
