/*
 * Declares the callbacks of an assignment details view: a full render through showData, later
 * partial refreshes that carry DataChanges, dialogs for blocked state changes, exit, error display
 * and analytics logging. The interface fixes only signatures, so the order of calls is left to
 * whatever drives the view.
 */
package si.peldero.network

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentCodeCategories
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.common.DataChanges
import si.peldero.network.mvp.MvpView

interface AssignmentDetailsContract {

    interface View : MvpView {

        fun assignmentNotFound()

        /**
         * Space and consumption are nullable, so an assignment can be shown without either;
         * reservations arrive as a map keyed by String, unlike the list given to
         * showSpaceAndReservations.
         */
        fun showData(
            assignment: Assignment,
            space: Space?,
            assignmentCodes: List<AssignmentCodes>,
            users: List<FlexUser>,
            reservations: Map<String, Reservation>,
            assignmentCategories: List<AssignmentCodeCategories>,
            parentAssignments: List<Assignment>,
            assignmentConsumption: AssignmentConsumption.Model?,
            )
        fun updateAssignment(
            assignment: Assignment,
            parents: List<Assignment>,
            assignmentCodes: List<AssignmentCodes>,
            changes: DataChanges
        )
        /**
         * Changes defaults to null, so a caller may push a consumption model without describing
         * what changed.
         */
        fun updateAssignmentConsumption(assignmentConsumptionModel: AssignmentConsumption.Model?, changes: DataChanges? = null)
        fun showSpaceAndReservations(space: Space?, reservations: List<Reservation>, changes: DataChanges)
        fun showSubAssignmentsNotCompletedDialog()
        fun showSpaceDirtyDialog(spaceId: String, currentState: Assignment.State)
        fun exitAssignment()
        fun showError(error: Throwable)
        fun logAnalyticsEvent(assignment: Assignment, currentState: Assignment.State)
    }
}
