/*
 * Lists the assignment filter kinds, each pairing a tag string with the string resource for its
 * displayed title.
 */
package si.peldero.common.models

import androidx.annotation.StringRes
import si.peldero.common.R

enum class FilterType (val tag: String, @StringRes val titleResId: Int) {
    ALL("assignmentAll", R.string.all),
    TASKS("assignmentTasks", R.string.tasks),
    REPAIRS("assignmentRepairs", R.string.repairs),
    COMMENTS("assignmentComments", R.string.comments),
    /**
     * The space variants reuse the titles of TASKS and REPAIRS, so only their tags tell them
     * apart.
     */
    SPACE_TASKS("assignmentSpaceTasks", R.string.tasks),
    SPACE_REPAIRS("assignmentSpaceRepairs", R.string.repairs),
    SPACE_FLAW_CLEANINGS("assignmentFlawCleaning", R.string.flaw_cleaning),
    URGENT("assignmentUrgent", R.string.urgent_assignments)
}
