package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class CalculateTabListLambda11(private val dueDay: Long, private val assignmentDataItem: AssignmentDataItem, private val fragment: TasksFragment, private val tabMap: MutableMap<*, *>, private val groupBy: AssignmentsPresenter.GroupBy) : () -> TasksTabItem? {
    override fun invoke(): TasksTabItem? {

        // dueDay is both the tab id and its filter; null is returned when that filter does not
        // match the item.
        val tab = TasksTabItem(parentFilterModel = fragment.filterModel, id = dueDay,
                title = assignmentDataItem.dueDayOfWeekText, spaceId = fragment.spaceId, groupBy = groupBy, dueDay = dueDay,
                miniTitle = assignmentDataItem.dueDayOfMonth?.toString())
        return if (tab.matchesItem(assignmentDataItem)) tab else null
    }
}
