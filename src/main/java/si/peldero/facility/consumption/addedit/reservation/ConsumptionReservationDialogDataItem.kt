/*
 * Holds one reservation row for the picker, carrying the id that a click reports back.
 */
package si.peldero.facility.consumption.addedit.reservation

import si.peldero.facility.common.list.FlexListAdapter

data class ConsumptionReservationDialogDataItem(
    val reservationId: Long,
    val title: String?,
    val details: String?,
    val iconResId: Int? = null,
    val iconTintResId: Int? = null,
    override val viewType: Int
) : FlexListAdapter.DataItem() {
    override fun copyData(): ConsumptionReservationDialogDataItem = copy()

    /**
     * An empty list gives the row no search text, and the adapter sets no filter to use one
     * anyway.
     */
    override fun getSearchValues(): List<String> = emptyList()
}
