/*
 * Same rule as FabTaskOrRepairVisibleOnComments: canSeeFABonWorkday must hold, then Task is tried
 * before Repair, stopping once one is allowed.
 */
package si.peldero.facility.main

import si.peldero.common.models.AssignmentType
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.common.utils.UserSettings

val FabTaskOrRepairVisibleOnSpaces: () -> Boolean = {
    UserSettings.canSeeFABonWorkday() && (UserAssignmentSettings.canAddAssignment(AssignmentType.Task) ||
            UserAssignmentSettings.canAddAssignment(AssignmentType.Repair))
}
