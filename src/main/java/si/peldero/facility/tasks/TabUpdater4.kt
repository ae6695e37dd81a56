package si.peldero.facility.tasks

import si.peldero.facility.tasks.list.AssignmentDataItem

internal class TabUpdater4(private val item: AssignmentDataItem, private val frag: TasksFragment, private val map: Map<*, *>, private val g: AssignmentsPresenter.GroupBy) : Function1<TasksTabItem, Unit> {
    /**
     * Hands each tab to the fragment's updateTab together with the captured item.
     */
    override fun invoke(tab: TasksTabItem) {
        frag.updateTab(tab, item)
    }
}
