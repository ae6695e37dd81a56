package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class TabItemProvider29(val item: AssignmentDataItem, val frag: TasksFragment, val map: Map<*, *>, val g: AssignmentsPresenter.GroupBy) : Function0<TasksTabItem?> {
    /**
     * The item's state value is both id and key; null when the tab doesn't match the item.
     */
    override fun invoke(): TasksTabItem? = frag.run {
        TasksTabItem(item.state.value.toLong(), filterModel, item.assignmentStateText, null, spaceId, null, g, item.state.value)
    }.takeIf { it.matchesItem(item) }
}
