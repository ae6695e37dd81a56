/*
 * Callable Bundle filler: invoking it stores assignmentType.value under the key assignment_type.
 */
package si.peldero.facility.main

import android.os.Bundle
import si.peldero.common.models.AssignmentType

class AssignmentDetailedParams(private val assignmentType: AssignmentType): (Bundle) -> Unit {
    override fun invoke(params: Bundle) {
        params.putString("assignment_type", assignmentType.value)
    }
}
