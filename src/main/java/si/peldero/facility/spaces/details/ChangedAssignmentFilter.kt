/*
 * Predicate matching any assignment whose documentId equals the captured changed assignment's,
 * regardless of other fields.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.Assignment

internal class ChangedAssignmentFilter(
    private val changedAssignment: Assignment
) : (Assignment) -> Boolean {

    override fun invoke(assignment: Assignment): Boolean =
        assignment.documentId == changedAssignment.documentId
}
