package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class TabItemProvider9(private val rangeFrom: Long, private val item: AssignmentDataItem, private val frag: TasksFragment, private val map: Map<*, *>, private val g: AssignmentsPresenter.GroupBy) : Function0<TasksTabItem?> {
    /**
     * rangeFrom comes from the caller, not the item, and serves as both id and range start.
     */
    override fun invoke(): TasksTabItem? = frag.run {
        TasksTabItem(rangeFrom, filterModel, item.dueMonthText, null, spaceId, null, g, null, rangeFrom, item.dueMonthRangeTo)
    }.takeIf { it.matchesItem(item) }
}
