/*
 * Declares one callback that receives an assignment's id and its item action state.
 */
package si.peldero.network

import si.peldero.common.models.Assignment

interface AssignmentClickListener {

    fun openAction(id: String, state: Assignment.AssignmentItemActionState)
}
