/*
 * Fetches one assignment from the transformer's map by document reference id, resolves its space
 * through spacesMapping, then runs the callback on the given dispatcher.
 */
package si.peldero.facility.tasks

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import si.peldero.common.models.Assignment
import si.peldero.common.models.Space

internal class AssignmentTransformerGetAssignmentAndSpace(
    private val transformer: AssignmentTransformer,
    private val assignmentDocumentReferenceId: String,
    private val onCompleteDispatcher: CoroutineDispatcher,
    private val onComplete: suspend (Assignment, Space?) -> Unit
) {
    suspend fun run() {
        val assignment = transformer.assignmentMap[assignmentDocumentReferenceId]?.first
        // An unknown id ends here without calling onComplete.
        if (assignment != null) {
            // Null when id_space has no mapping, and the callback still runs with it.
            val space = transformer.spacesMapping[assignment.id_space]
            withContext(onCompleteDispatcher) {
                onComplete(assignment, space)
            }
        }
    }
}
