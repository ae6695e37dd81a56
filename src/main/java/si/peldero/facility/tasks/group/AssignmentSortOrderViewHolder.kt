/*
 * Binds one sort-field row. It shows the field title and, only when the row is selected, reveals
 * the ascending and descending cards and highlights the one that matches selectedOrder. Taps on a
 * card, or on the row itself, pass the item's identifier and a presenter order to
 * onItemClickListener. onDestroy clears the title and the row listener.
 */
package si.peldero.facility.tasks.group

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.tasks.AssignmentsPresenter

/**
 * The callback receives the item identifier and the presenter order to apply.
 */
class AssignmentSortOrderViewHolder(
    view: View,
    private val onItemClickListener: (id: Long, sortOrder: AssignmentsPresenter.SortOrder) -> Unit,
) : FlexListAdapter.ViewHolder<AssignmentSortOrderDataItem>(view) {

    private val title: TextView = view.findViewById(R.id.space_sort_order_item_title)
    private val sortAscCard: View = view.findViewById(R.id.space_sort_order_asc_card)
    private val sortAscHolder: View = view.findViewById(R.id.space_sort_order_asc_holder)
    private val sortAscTitle: View = view.findViewById(R.id.space_sort_order_asc_title)
    private val sortAscImage: View = view.findViewById(R.id.space_sort_order_asc_image)
    private val sortDescCard: View = view.findViewById(R.id.space_sort_order_desc_card)
    private val sortDescHolder: View = view.findViewById(R.id.space_sort_order_desc_holder)
    private val sortDescTitle: View = view.findViewById(R.id.space_sort_order_desc_title)
    private val sortDescImage: View = view.findViewById(R.id.space_sort_order_desc_image)

    override fun onBind(position: Int, item: AssignmentSortOrderDataItem, payloads: List<Any>) {
        title.text = item.title
        title.isSelected = item.isSelected
        if (item.isSelected) {
            // For a TITLE row with selectedOrder TitleDesc, isAsc is false, so the descending
            // views are highlighted. Any order that is not this field's asc, including another
            // field's order, also highlights descending.
            val isAsc = item.selectedOrder == item.sortOrder.asc
            sortAscHolder.isSelected = isAsc
            sortAscTitle.isSelected = isAsc
            sortAscImage.isSelected = isAsc
            sortDescHolder.isSelected = !isAsc
            sortDescTitle.isSelected = !isAsc
            sortDescImage.isSelected = !isAsc
            // Listeners are set again on each bind because the holder is reused, and each closure
            // captures the current item.
            sortAscCard.setOnClickListener {
                onItemClickListener.invoke(item.identifier, item.sortOrder.asc)
            }
            sortDescCard.setOnClickListener {
                onItemClickListener.invoke(item.identifier, item.sortOrder.desc)
            }
            sortAscCard.isVisible = true
            sortDescCard.isVisible = true
        } else {
            // Setting isVisible to false makes the cards GONE, so listeners left over from an
            // earlier bind stay attached but get no taps.
            sortAscCard.isVisible = false
            sortDescCard.isVisible = false
        }
        // A tap on the row outside the cards always asks for ascending, even when the row
        // currently shows descending.
        itemView.setOnClickListener { onItemClickListener.invoke(item.identifier, item.sortOrder.asc) }
    }

    override fun onDestroy() {
        title.text = null
        // Only the row listener is cleared here. The card listeners stay until the next bind
        // replaces them.
        itemView.setOnClickListener(null)
    }
}
