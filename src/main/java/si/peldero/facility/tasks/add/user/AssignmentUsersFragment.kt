/*
 * Builds the user-selection list for an assignment type from UserAssignmentSettings and forwards
 * confirmed users to AssignmentUsersActivity.
 */
package si.peldero.facility.tasks.add.user

import si.peldero.common.models.AssignmentType
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.common.list.selectable.impl.user.SelectUsersFragment

class AssignmentUsersFragment: SelectUsersFragment() {

    /**
     * Does nothing if the host is not an AssignmentUsersActivity.
     */
    override fun onUsersConfirmed(users: ArrayList<SelectedStateHandler.SavedState>) {
        (activity as? AssignmentUsersActivity)?.onUsersConfirmed(users)
    }

    companion object {
        fun newInstance(assignmentType: AssignmentType, selectedUsers: ArrayList<SelectedStateHandler.SavedState>?, isEditing: Boolean): AssignmentUsersFragment {
            // Editing picks the reassign group ids and a new assignment picks the assign ones. For
            // example, with isEditing true this calls
            // getGroupIdsAvailableForReassign(assignmentType). Whether self-assignment is allowed
            // also depends only on the type.
            val usersAvailableGroupIds = if (isEditing) UserAssignmentSettings.getGroupIdsAvailableForReassign(assignmentType) else UserAssignmentSettings.getGroupIdsAvailableForAssign(assignmentType)
            val args = generateArguments(
                usersAvailableGroupIds,
                UserAssignmentSettings.canSelfAssign(assignmentType),
                selectedUsers = selectedUsers
            )
            return AssignmentUsersFragment().apply {
                arguments = args
            }
        }
    }

}
