/*
 * True only when canSeeFABonWorkday holds and canAddAssignment allows Task or Repair; evaluation
 * stops at the first deciding result.
 */
package si.peldero.facility.main

import si.peldero.common.models.AssignmentType
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.common.utils.UserSettings

val FabTaskOrRepairVisibleOnComments: () -> Boolean = {
    UserSettings.canSeeFABonWorkday() && (UserAssignmentSettings.canAddAssignment(AssignmentType.Task) ||
            UserAssignmentSettings.canAddAssignment(AssignmentType.Repair))
}
