/*
 * Each allocation choice carries three resource ids in constructor order: a title string, a
 * description string and an icon drawable. A new choice must supply all three.
 */
package si.peldero.common.models

import si.peldero.common.R

/**
 * How a new assignment with several assignees is saved: Individual makes one assignment per
 * assignee, Group makes one assignment that lists them all.
 */
enum class AssignmentAllocationType(val titleResId: Int, val descriptionResId: Int, val iconResId: Int) {
    Individual(
        R.string.assignment_allocation_individual,
        R.string.assignment_allocation_individual_description,
        R.drawable.ic_person_empty
    ),
    Group(
        R.string.assignment_allocation_group,
        R.string.assignment_allocation_group_description,
        R.drawable.ic_group_empty
    )
}
