/*
 * Declares what the work allocation screen must show for one spaces type: spaces grouped by sector
 * and by user, with lookups by id, plus callbacks reporting whether confirming or auto-assigning
 * succeeded.
 */
package si.peldero.facility.workallocation

import si.peldero.common.models.FlexUser
import si.peldero.common.models.Sector
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.facility.spaces.AbstractSpacesContract

interface SpacesWorkAllocationContract {
    interface View : AbstractSpacesContract.View {
        fun showWorkAllocationSpaces(
            spacesType: SpacesType,
            spacesBySector: Map<Sector, List<Space>>,
            spacesByUser: Map<FlexUser, List<Space>>,
            sectorsById: Map<Long, Sector>,
            usersById: Map<Long, FlexUser>
        )

        fun onConfirmSuccessful()
        fun onConfirmError(throwable: Throwable)
        fun onAutoAssignError(throwable: Throwable)
    }
}
