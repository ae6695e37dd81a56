/*
 * Ties each assignment list to the FilterType that selects its assignments, the sub-filters that
 * form its tabs, and its icon. Several lists reuse another list's FilterType and sub-filter list,
 * so both show the same tabs with the same ids. The sub-filter lists are single file-level values,
 * so changing one changes every list that points at it. The literal ids in use are 3 to 7, 9 to
 * 13, 15 to 20, 26 and 28. Other ids come from SubFilterModel's named constants, and a new id must
 * clash with none of them.
 */
package si.peldero.common.models

import androidx.annotation.DrawableRes
import si.peldero.common.R

/**
 * A list of assignments: filterType picks the assignments, each sub-filter is one tab of it.
 * Sub-filter ids are unique over all lists, because an assignment keeps the ids of every sub-filter
 * it matches (Assignment.matchingFilters). Lists that show the same assignments share the same
 * sub-filters.
 */
enum class FilterModel(
    val filterType: FilterType,
    val subFilterList: List<SubFilterModel>,
    @DrawableRes val iconResId: Int
) {
    TASKS(FilterType.TASKS, TASK_SUB_FILTERS, R.drawable.ic_tasks_empty),
    REPAIRS(FilterType.REPAIRS, REPAIR_SUB_FILTERS, R.drawable.ic_repairs_empty),
    COMMENTS(FilterType.COMMENTS, COMMENT_SUB_FILTERS, R.drawable.ic_comment),
    URGENT(FilterType.URGENT, URGENT_SUB_FILTERS, R.drawable.ic_bell_empty),
    SPACE_TASKS(FilterType.SPACE_TASKS, SPACE_TASK_SUB_FILTERS, R.drawable.ic_tasks_empty),
    SPACE_REPAIRS(FilterType.SPACE_REPAIRS, SPACE_REPAIR_SUB_FILTERS, R.drawable.ic_repairs_empty),
    SPACE_FLAW_CLEANINGS(FilterType.SPACE_FLAW_CLEANINGS, FLAW_CLEANING_SUB_FILTERS, R.drawable.ic_clean_issue_empty),
    /**
     * GUEST_ASSIGNMENTS and CALENDAR both use FilterType.ALL and differ only in their single
     * sub-filter and icon.
     */
    GUEST_ASSIGNMENTS(FilterType.ALL, GUEST_SUB_FILTERS, R.drawable.ic_guest),
    /**
     * WORK_ORDERS, REQUESTS and FLAWS repeat the filter type, sub-filters and icon of TASKS,
     * REPAIRS and SPACE_FLAW_CLEANINGS. An assignment matching a tab of one therefore carries the
     * same id as a match for the other.
     */
    WORK_ORDERS(FilterType.TASKS, TASK_SUB_FILTERS, R.drawable.ic_tasks_empty),
    REQUESTS(FilterType.REPAIRS, REPAIR_SUB_FILTERS, R.drawable.ic_repairs_empty),
    FLAWS(FilterType.SPACE_FLAW_CLEANINGS, FLAW_CLEANING_SUB_FILTERS, R.drawable.ic_clean_issue_empty),
    CALENDAR(FilterType.ALL, CALENDAR_SUB_FILTERS, R.drawable.ic_date)
}

/**
 * Two uncompleted tabs (plain and flaw cleaning), then mine, on hold, future and two completed
 * tabs. Only the flaw-cleaning and mine tabs set their own icon.
 */
private val TASK_SUB_FILTERS = listOf(
    SubFilterModel(SubFilterModel.TASK_UNCOMPLETED_ID, SubFilterType.UNCOMPLETED),
    SubFilterModel(SubFilterModel.FLAW_CLEANING_UNCOMPLETED_ID, SubFilterType.UNCOMPLETED_FLAW_CLEANING, iconResId = R.drawable.ic_clean_issue_empty),
    SubFilterModel(3L, SubFilterType.MY, iconResId = R.drawable.ic_person_empty),
    SubFilterModel(4L, SubFilterType.ON_HOLD),
    SubFilterModel(5L, SubFilterType.SHOW_FUTURE),
    SubFilterModel(6L, SubFilterType.COMPLETED),
    SubFilterModel(7L, SubFilterType.COMPLETED_FLAW_CLEANING, iconResId = R.drawable.ic_clean_issue_empty)
)

/**
 * Repairs add an OUTSOURCED tab that tasks lack. Its literal ids 9 to 13 follow the named
 * uncompleted id.
 */
private val REPAIR_SUB_FILTERS = listOf(
    SubFilterModel(SubFilterModel.REPAIR_UNCOMPLETED_ID, SubFilterType.UNCOMPLETED),
    SubFilterModel(9L, SubFilterType.MY, iconResId = R.drawable.ic_person_empty),
    SubFilterModel(10L, SubFilterType.ON_HOLD),
    SubFilterModel(11L, SubFilterType.OUTSOURCED),
    SubFilterModel(12L, SubFilterType.SHOW_FUTURE),
    SubFilterModel(13L, SubFilterType.COMPLETED)
)

private val COMMENT_SUB_FILTERS = listOf(
    SubFilterModel(SubFilterModel.COMMENTED_ID, SubFilterType.COMMENTED)
)

/**
 * Space tasks and space repairs have matching tab types but separate ids (15 and 16 against 17 and
 * 18). A match on one is therefore never read as a match on the other.
 */
private val SPACE_TASK_SUB_FILTERS = listOf(
    SubFilterModel(15L, SubFilterType.UNCOMPLETED),
    SubFilterModel(16L, SubFilterType.COMPLETED)
)

private val SPACE_REPAIR_SUB_FILTERS = listOf(
    SubFilterModel(17L, SubFilterType.UNCOMPLETED),
    SubFilterModel(18L, SubFilterType.COMPLETED)
)

/**
 * Shared by SPACE_FLAW_CLEANINGS and FLAWS, so both lists keep ids 19 and 20.
 */
private val FLAW_CLEANING_SUB_FILTERS = listOf(
    SubFilterModel(19L, SubFilterType.UNCOMPLETED_FLAW_CLEANING),
    SubFilterModel(20L, SubFilterType.COMPLETED_FLAW_CLEANING)
)

/**
 * The uncompleted tab takes its id from a named constant; the completed tab is 26.
 */
private val URGENT_SUB_FILTERS = listOf(
    SubFilterModel(SubFilterModel.GUEST_URGENT_UNCOMPLETED_ID, SubFilterType.UNCOMPLETED),
    SubFilterModel(26L, SubFilterType.COMPLETED)
)

private val GUEST_SUB_FILTERS = listOf(
    SubFilterModel(SubFilterModel.GUEST_ASSIGNMENTS_ID, SubFilterType.GUESTS_ASSIGNMENTS)
)

/**
 * CALENDAR has a single ACTIVE tab, id 28.
 */
private val CALENDAR_SUB_FILTERS = listOf(
    SubFilterModel(28L, SubFilterType.ACTIVE)
)
