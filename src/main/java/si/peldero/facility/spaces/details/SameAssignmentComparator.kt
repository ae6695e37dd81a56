/*
 * Treats two assignments as the same item when their documentIds match, ignoring every other
 * field.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.Assignment

internal object SameAssignmentComparator : (Assignment, Assignment) -> Boolean {

    override fun invoke(current: Assignment, update: Assignment): Boolean =
        current.documentId == update.documentId
}
