package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class CalculateTabListLambda17(private val futureDay: Long, private val assignmentDataItem: AssignmentDataItem, private val fragment: TasksFragment, private val tabMap: MutableMap<*, *>, private val groupBy: AssignmentsPresenter.GroupBy) : () -> TasksTabItem? {
    override fun invoke(): TasksTabItem? {

        // futureDay is used as the id and stored in dueDay; null is returned when the resulting
        // tab rejects the item.
        val tab = TasksTabItem(parentFilterModel = fragment.filterModel, id = futureDay,
                title = assignmentDataItem.futureDayOfWeekText, spaceId = fragment.spaceId, groupBy = groupBy, dueDay = futureDay,
                miniTitle = assignmentDataItem.futureDayOfMonth?.toString())
        return if (tab.matchesItem(assignmentDataItem)) tab else null
    }
}
