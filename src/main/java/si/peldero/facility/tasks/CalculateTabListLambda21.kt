package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class CalculateTabListLambda21(private val code: Long, private val assignmentDataItem: AssignmentDataItem, private val fragment: TasksFragment, private val tabMap: MutableMap<*, *>, private val groupBy: AssignmentsPresenter.GroupBy) : () -> TasksTabItem? {
    override fun invoke(): TasksTabItem? {

        // code doubles as the tab id and its dueDay; the tab is kept only if it matches the item.
        val tab = TasksTabItem(parentFilterModel = fragment.filterModel, id = code,
                title = assignmentDataItem.codeText, spaceId = fragment.spaceId, groupBy = groupBy, dueDay = code)
        return if (tab.matchesItem(assignmentDataItem)) tab else null
    }
}
