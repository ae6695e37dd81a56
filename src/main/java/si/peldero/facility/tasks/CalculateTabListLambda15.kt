package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class CalculateTabListLambda15(private val futureMonthRangeFrom: Long, private val assignmentDataItem: AssignmentDataItem, private val fragment: TasksFragment, private val tabMap: MutableMap<*, *>, private val groupBy: AssignmentsPresenter.GroupBy) : () -> TasksTabItem? {
    override fun invoke(): TasksTabItem? {

        // The tab id is the range start, and the range end comes from the item; null is returned
        // if the tab does not match the item.
        val tab = TasksTabItem(parentFilterModel = fragment.filterModel, id = futureMonthRangeFrom,
                title = assignmentDataItem.futureMonthText, spaceId = fragment.spaceId, groupBy = groupBy, futureMonthRangeFrom = futureMonthRangeFrom, futureMonthRangeTo = assignmentDataItem.futureMonthRangeTo)
        return if (tab.matchesItem(assignmentDataItem)) tab else null
    }
}
