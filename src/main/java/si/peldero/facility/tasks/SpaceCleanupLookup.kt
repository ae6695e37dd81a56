/*
 * Function object used by AssignmentChangesConsumer as the space-cleanup lookup for added
 * assignments, mapping a space id to a cleanup.
 */
package si.peldero.facility.tasks

import si.peldero.common.models.Assignment
import si.peldero.common.models.Cleanup
import si.peldero.facility.tasks.AssignmentContract.AssignmentDataChange
import si.peldero.network.api.ChangedObjectReference

internal class SpaceCleanupLookup(
    documentReferenceId: String,
    change: ChangedObjectReference<Assignment>,
    private val consumer: AssignmentChangesConsumer,
    private val listDataChanges: MutableList<AssignmentDataChange>
) : (Long) -> Cleanup? {
    /**
     * Returns null when spacesMapping has no space for the id, otherwise that space's
     * getDefaultCleanup().
     */
    override fun invoke(spaceId: Long): Cleanup? {
        return consumer.assignmentTransformer.run {
            val space = spacesMapping[spaceId]
            val cleanup = space?.getDefaultCleanup()
            return@run cleanup
        }
    }

}
