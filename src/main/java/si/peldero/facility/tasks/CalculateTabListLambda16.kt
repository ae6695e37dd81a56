package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class CalculateTabListLambda16(private val assignmentDataItem: AssignmentDataItem, private val fragment: TasksFragment, private val tabMap: MutableMap<*, *>, groupBy: AssignmentsPresenter.GroupBy) : (TasksTabItem) -> Unit {
    override fun invoke(tab: TasksTabItem) {
        // Delegates to the fragment, pairing the received tab with this assignment item.
        fragment.updateTab(tab, assignmentDataItem)
    }
}
