package si.peldero.facility.assignment.detailed

import android.content.Context
import si.peldero.common.models.Reservation
import si.peldero.facility.assignment.detailed.item.AssignmentDetailedReservationsItem
import si.peldero.facility.common.list.AbstractSortableItem

internal class UpdateReservationsItem(
    private val context: Context,
    private val reservations: List<Reservation>,
    private val adapter: AssignmentDetailedAdapter,
) : suspend (AbstractSortableItem<*>) -> AbstractSortableItem<*>? {
    /**
     * Never returns null, although the function type allows it: an item that is not a reservations
     * item is replaced by a new one.
     */
    override suspend fun invoke(item: AbstractSortableItem<*>): AbstractSortableItem<*> {
        return (item as? AssignmentDetailedReservationsItem)?.updateItem(context, reservations, adapter.unknownGuest)
            ?: AssignmentDetailedReservationsItem.newItem(context, reservations, adapter.unknownGuest, 7, 7)
    }
}
