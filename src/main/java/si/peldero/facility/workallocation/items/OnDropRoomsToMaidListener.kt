/*
 * Single-method callback that receives the FlexUser targeted when rooms are dropped.
 */
package si.peldero.facility.workallocation.items

import si.peldero.common.models.FlexUser

interface OnDropRoomsToMaidListener {
    fun dropRoomsToUser(user: FlexUser)
}
