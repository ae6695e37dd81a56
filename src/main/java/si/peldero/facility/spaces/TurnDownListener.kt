/*
 * Callbacks for a chosen turn-down state and for opening a space's turn-down dialog.
 */
package si.peldero.facility.spaces

import si.peldero.common.models.Space

interface TurnDownListener {
    fun turnDownState(stringResId: Long, state: TurnDownDialog.State)
    fun openTurnDownDialog(space: Space)
}
