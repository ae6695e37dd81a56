package si.peldero.facility.assignment.detailed

import android.content.Context
import android.os.Bundle
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.Space

/**
 * Holds every input the item list needs so the inner builder reads them through one reference;
 * savedInstanceState is null when there is no saved state.
 */
internal class InitDataItemsCoroutine(
    val adapter: AssignmentDetailedAdapter,
    val savedInstanceState: Bundle?,
    val context: Context,
    val assignment: Assignment,
    val space: Space,
    val consumptionModel: AssignmentConsumption.Model,
    val users: List<User>,
    val assignmentCodes: AssignmentCodeList,
    val reservationMap: Map<String, Reservation?>,
    val subAssignments: List<Assignment>,
    val spaceMap: Map<String, Space>,
) {

    suspend fun run() {

        // The item list is built by the inner coroutine, which reads the captured data from this instance
        adapter.initItems(savedInstanceState) {
            InitDataItemsInner(this@InitDataItemsCoroutine).run()
        }
    }
}
