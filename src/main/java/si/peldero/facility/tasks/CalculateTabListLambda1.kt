package si.peldero.facility.tasks

import si.peldero.common.models.SubFilterModel
import si.peldero.common.utils.TranslationUtil

internal class CalculateTabListLambda1(private val subFilterModel: SubFilterModel, private val fragment: TasksFragment, private val tabMap: MutableMap<*, *>, private val groupBy: AssignmentsPresenter.GroupBy) : () -> TasksTabItem {
    /**
     * The tab takes the sub-filter's id, and its title is looked up from titleResId using the
     * fragment's context.
     */
    override fun invoke(): TasksTabItem = TasksTabItem(
            id = subFilterModel.id, parentFilterModel = fragment.filterModel, title = TranslationUtil.getString(fragment.requireContext(), subFilterModel.titleResId),
            spaceId = fragment.spaceId, groupBy = groupBy)
}
