/*
 * Answers, as a no-argument Boolean function, whether the user's assignment settings allow adding
 * an assignment of type Task.
 */
package si.peldero.facility.main

import si.peldero.common.models.AssignmentType
import si.peldero.common.utils.UserAssignmentSettings

internal object AddTaskAllowedCheck : () -> Boolean {
	override fun invoke(): Boolean {
		return UserAssignmentSettings.canAddAssignment(AssignmentType.Task)
	}
}
