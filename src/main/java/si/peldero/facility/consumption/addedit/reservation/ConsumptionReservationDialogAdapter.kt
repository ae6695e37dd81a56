/*
 * Backs the reservation picker's list, choosing a holder and layout per view type and funnelling
 * every row click into one callback. Reservation rows report their own id, and every other row
 * reports null. Items arrive through initDialogItems, whose suspend loader runs in a coroutine
 * started on the main thread.
 */
package si.peldero.facility.consumption.addedit.reservation

import android.view.View
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.dialog.base.BaseDialogViewHolder
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListAdapter.DataItem
import si.peldero.facility.common.list.FlexListAdapter.ViewHolder

class ConsumptionReservationDialogAdapter(
    private val onReservationItemClickListener: (reservationId: Long?) -> Unit
) : FlexListAdapter<FlexListAdapter.DataItem, FlexListAdapter.ViewHolder<DataItem>>() {
    // Reservation rows use their own view type, everything else is a plain dialog item
    @Suppress("UNCHECKED_CAST")
    override fun getViewHolder(view: View, viewType: Int): ViewHolder<DataItem> = when (viewType) {
        // The unchecked cast is needed because each holder is typed to its own item class while
        // the adapter works with the base DataItem.
        VIEW_TYPE_RESERVATION -> ConsumptionReservationDialogViewHolder(view) {
            onReservationItemClickListener(it.reservationId)
        } as ViewHolder<DataItem>
        else -> BaseDialogViewHolder(view) {
            onReservationItemClickListener(null)
        } as ViewHolder<DataItem>
    }

    /**
     * No comparator or filter is supplied, so nothing here reorders or drops the rows the dialog
     * builds with the space row first.
     */
    override val sortComparator: Comparator<DataItem>? = null


    override val filterPredicate: ((DataItem) -> Boolean)? = null

    /**
     * The loader is passed straight to initItems inside launchOnMain, so it runs later rather than
     * during this call.
     */
    fun initDialogItems(initBlock: suspend () -> List<DataItem>) = launchOnMain {
        initItems(loader = initBlock)
    }

    /**
     * This mirrors getViewHolder, and the two must stay in step or a holder would bind the wrong
     * layout.
     */
    override fun getLayoutRes(viewType: Int): Int = when(viewType) {
        VIEW_TYPE_RESERVATION -> R.layout.consumption_reservation_dialog_item
        else -> R.layout.base_dialog_item
    }

    companion object {
        const val VIEW_TYPE_RESERVATION = 1
    }
}
