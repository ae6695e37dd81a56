package si.peldero.facility.spaces.details

import si.peldero.common.models.Reservation
import si.peldero.common.models.Space

interface SpaceDetailsItemsClickListener {
    fun attributeSelected(attribute: Space)
    fun attributeChanged(attribute: String)
    /**
     * An overrideIcon of -1 is the default when the caller passes no icon.
     */
    fun consumptionItemClicked(data: ConsumptionTaskData, overrideIcon: Int = -1)
    fun consumptionItemQuickAdd(data: ConsumptionTaskData)
    fun reservationClicked(reservations: MutableList<Reservation>)
    fun statusSelected(status: String)
    fun changeStatusClicked(space: Space)
    fun turnDownClicked(space: Space)
    fun spaceSOPClicked()
}
