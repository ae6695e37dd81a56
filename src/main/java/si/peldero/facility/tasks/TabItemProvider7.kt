package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class TabItemProvider7(private val dataItem: AssignmentDataItem, private val frag: TasksFragment, private val map: Map<*, *>, private val g: AssignmentsPresenter.GroupBy) : Function0<TasksTabItem?> {
    /**
     * createdDay is both id and key; createdDayOfMonth goes in as a string beside the weekday
     * text.
     */
    override fun invoke(): TasksTabItem? = frag.run {
        TasksTabItem(dataItem.createdDay, filterModel, dataItem.createdDayOfWeekText, dataItem.createdDayOfMonth.toString(), spaceId, null, g, dataItem.createdDay)
    }.takeIf { it.matchesItem(dataItem) }
}
