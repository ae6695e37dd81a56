/*
 * Receives taps from the items of the space details list, covering attributes, consumption tiles,
 * reservations, status, turndown and the space SOP.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.Reservation
import si.peldero.common.models.Space

interface SpaceDetailsItemsClickListener {
    fun attributeSelected(attribute: Space)
    fun attributeChanged(attribute: String)
    /**
     * A quantity of -1 is the default when the caller passes none.
     */
    fun consumptionItemClicked(data: ConsumptionTaskData, quantity: Int = -1)
    /**
     * This is a separate quick-add action, apart from consumptionItemClicked.
     */
    fun consumptionItemQuickAdd(data: ConsumptionTaskData)
    /**
     * Passes a list of reservations rather than a single one.
     */
    fun reservationClicked(reservations: List<Reservation>)
    fun statusSelected(status: String)
    fun changeStatusClicked(space: Space)
    fun turnDownClicked(space: Space)
    fun spaceSOPClicked()
}
