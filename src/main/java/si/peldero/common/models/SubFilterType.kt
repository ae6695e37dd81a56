package si.peldero.common.models

import si.peldero.common.R

/**
 * Sub-filter kinds, each tied to the string resource used as its title. SubFilterModel takes this
 * title as its default.
 */
enum class SubFilterType(val titleResId: Int) {

    ACTIVE(R.string.active),

    UNCOMPLETED(R.string.assignment_uncompleted),
    COMPLETED(R.string.assignment_completed),
    MY(R.string.my_task),
    ON_HOLD(R.string.onhold),
    OUTSOURCED(R.string.assignment_outsourced),
    SHOW_FUTURE(R.string.assignment_show_in_future),
    COMMENTED(R.string.assignment_commented),

    /**
     * Uses R.string.empty as its title; a SubFilterModel can pass its own titleResId instead.
     */
    GUESTS_ASSIGNMENTS(R.string.empty),

    UNCOMPLETED_FLAW_CLEANING(R.string.assignment_issues_uncompleted),
    COMPLETED_FLAW_CLEANING(R.string.assignment_issues_completed),
}
