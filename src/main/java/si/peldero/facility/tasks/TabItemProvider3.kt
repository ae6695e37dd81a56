package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class TabItemProvider3(private val dataItem: AssignmentDataItem, private val frag: TasksFragment, private val map: Map<*, *>, private val g: AssignmentsPresenter.GroupBy) : Function0<TasksTabItem?> {
    /**
     * Priority is both the numeric id and the key; null unless the tab matches dataItem.
     */
    override fun invoke(): TasksTabItem? = frag.run {
        TasksTabItem(dataItem.priority.toLong(), filterModel, dataItem.priorityText, null, spaceId, null, g, dataItem.priority)
    }.takeIf { it.matchesItem(dataItem) }
}
