/*
 * Callback asking for the assignment with the given id to move to a new state.
 */
package si.peldero.facility.tasks

import si.peldero.common.models.Assignment

interface AssignmentStateChangeListener {
    fun changeAssignmentStateTo(state: Assignment.State, assignmentId: String)
}
