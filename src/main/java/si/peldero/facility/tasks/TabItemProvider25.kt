package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

/**
 * Key must be a Number and value a String, or the casts throw; null unless the tab matches
 * dataItem.
 */
internal class TabItemProvider25(private val entry: Map.Entry<*, *>, private val dataItem: AssignmentDataItem, private val frag: TasksFragment, private val map1: Map<*, *>, private val g: AssignmentsPresenter.GroupBy) : Function0<TasksTabItem?> {
    override fun invoke(): TasksTabItem? = frag.run {
        TasksTabItem((entry.key as Number).toLong(), filterModel, entry.value as String, null, spaceId, null, g, entry.key)
    }.takeIf { it.matchesItem(dataItem) }
}
