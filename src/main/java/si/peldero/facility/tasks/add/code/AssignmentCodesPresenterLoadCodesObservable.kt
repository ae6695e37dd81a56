/*
 * Serves as the RxJava map step that the presenter applies to each emitted code list.
 */
package si.peldero.facility.tasks.add.code

import io.reactivex.functions.Function
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.AssignmentType

/**
 * Keeps only the codes that apply to the given assignment type.
 */
internal class AssignmentCodesPresenterLoadCodesObservable internal constructor(private val assignmentType: AssignmentType) : Function<List<AssignmentCodes>, List<AssignmentCodes>> {
    @Throws(Exception::class)
    override fun apply(codes: List<AssignmentCodes>): List<AssignmentCodes> {
        val result = ArrayList<AssignmentCodes>()
        for (code in codes) {
            // A code whose assignment_types list several values is kept for each of them. Input
            // order is kept, and an empty input gives an empty list.
            if (code.assignment_types.contains(assignmentType.value)) {
                result.add(code)
            }
        }
        return result
    }
}
