/*
 * Callbacks for a tapped space, either unassigned or under a maid's id.
 */
package si.peldero.facility.workallocation

import si.peldero.common.models.Space

interface OnAllocationWorkSpaceClicked {
    fun onUnassignedSpaceClickListener(space: Space)
    fun onMaidsSpaceClickListener(maidId: Long, space: Space)
}
