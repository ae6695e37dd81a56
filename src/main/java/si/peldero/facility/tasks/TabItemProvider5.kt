package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class TabItemProvider5(private val dataItem: AssignmentDataItem, private val frag: TasksFragment, private val map: Map<*, *>, private val g: AssignmentsPresenter.GroupBy) : Function0<TasksTabItem?> {
    /**
     * No key here: the tab spans createdMonthRangeFrom to createdMonthRangeTo, and the range start
     * doubles as its id.
     */
    override fun invoke(): TasksTabItem? = frag.run {
        TasksTabItem(dataItem.createdMonthRangeFrom, filterModel, dataItem.createdMonthText, null, spaceId, null, g, null, dataItem.createdMonthRangeFrom, dataItem.createdMonthRangeTo)
    }.takeIf { it.matchesItem(dataItem) }
}
