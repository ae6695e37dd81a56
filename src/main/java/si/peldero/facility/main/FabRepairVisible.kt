/*
 * Visibility check that is true exactly when canAddAssignment allows AssignmentType.Repair.
 */
package si.peldero.facility.main

import si.peldero.common.models.AssignmentType
import si.peldero.common.utils.UserAssignmentSettings

val FabRepairVisible: () -> Boolean = {
    UserAssignmentSettings.canAddAssignment(AssignmentType.Repair)
}
