package si.peldero.facility.tasks

import android.annotation.SuppressLint
import io.reactivex.functions.Function5
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Space
import si.peldero.common.preferences.getDeveloperOptionWriteAssignmentLogs
import si.peldero.facility.tasks.list.AssignmentDataItem
import timber.log.Timber

/**
 * This subscription class combines the loaded lists and fills the mappings of the [AssignmentTransformer]
 */
internal class LoadAssignmentsSubscription(
    private val assignmentTransformer: AssignmentTransformer,
    private val userId: Long
) : Function5<
        List<AssignmentCodes>,
        List<AssignmentConsumption>,
        List<Assignment>,
        List<FlexUser>,
        List<Space>,
        Boolean> {

    /**
     * @param [assignmentCodes] List of all the [AssignmentCodes]
     * @param [assignmentConsumptions] List of all the [AssignmentConsumption]
     * @param [assignments] List of all the [Assignment]
     * @param [users] List of all the [FlexUser]
     * @param [spaces] List of all the [Space]
     */
    @SuppressLint("TimberArgCount")
    override fun apply(
        assignmentCodes: List<AssignmentCodes>,
        assignmentConsumptions: List<AssignmentConsumption>,
        assignments: List<Assignment>,
        users: List<FlexUser>,
        spaces: List<Space>
    ): Boolean {
        /**
         * we prepare a map from documents in spaces collection
         *  this map maps space id with [Space] object
         */
        assignmentTransformer.spacesMapping = spaces.associateBy { it.id }.toMutableMap()
        /**
         * we prepare a map from documents in users collection
         *  this map maps user id with [FlexUser] object
         */
        assignmentTransformer.userMap = users.associateBy { it.id }
        /**
         * we prepare a map from documents in assignmentCodes collection
         *  this map maps id with [AssignmentCodes] object, entries without an id are skipped
         */
        assignmentTransformer.assignmentCodesMap =
            assignmentCodes.mapNotNull { it.id?.let { key -> key to it } }.toMap()
        /**
         * we prepare a map from documents in assignmentConsumptions collection
         *  this map maps id with [AssignmentConsumption] object
         */
        assignmentTransformer.assignmentConsumptionMapping =
            assignmentConsumptions.associateBy { it.id }.toMutableMap()
        // Filled for every assignment but not used after the loop, so downstream state comes from
        // assignmentMap only.
        val assignmentDataList = mutableListOf<AssignmentDataItem>()
        // spacesMapping is replaced above before this loop, so the cleanup lookup inside
        // calculateFilters sees the spaces from this same load.
        val extractedList = assignments.map { assignment ->
            assignment.calculateFilters(
                userId = userId,
                getSpaceCleanupForSpace = { spaceId ->
                    assignmentTransformer.spacesMapping[spaceId]?.getDefaultCleanup()
                }
            )
            // Preference is read per assignment, so lines are written only while the developer
            // option is on.
            if (getDeveloperOptionWriteAssignmentLogs(assignmentTransformer.sharedPreferences)) {
                Timber.i("${assignmentTransformer.LOGS_DATA_TAG} loadAssignments(): $assignment")
            }

            // Filters are calculated first, so the data item is built from an assignment whose
            // filters are already set.
            val assignmentDataItem = assignmentTransformer.generateDataItem(assignment)
            assignmentDataList.add(assignmentDataItem)
            // Keyed by document id; if two assignments share an id, toMap keeps the last one.
            assignment.documentReference.id to Pair(assignment, assignmentDataItem)
        }
        // Kept mutable so later change batches can add, replace and remove entries in place.
        assignmentTransformer.assignmentMap = extractedList.toMap().toMutableMap()
        // toMap emits a copy, so later edits to assignmentMap do not alter the value already sent.
        assignmentTransformer.dataRelay.accept(assignmentTransformer.assignmentMap.toMap())
        // Runs after the whole map is replaced, never on a partly filled one.
        assignmentTransformer.checkHasSubAssignments()
        assignmentTransformer.calculateNotification(userId)
        // Constant result; the useful output is the state written into assignmentTransformer.
        return true
    }
}
