package si.peldero.facility.tasks

import si.peldero.common.models.Cleanup
import si.peldero.facility.tasks.list.AssignmentDataItem

internal class AssignmentTransformerLoadAssignmentsCleanupLambda(
    private val transformer: AssignmentTransformer,
    private val assignmentDataItemList: List<AssignmentDataItem>): (Long) -> Cleanup? {
    /**
     * Null when the space id is unknown or the space has no default cleanup.
     */
    override fun invoke(spaceId: Long): Cleanup? = transformer.spacesMapping[spaceId]?.defaultCleanup
}
