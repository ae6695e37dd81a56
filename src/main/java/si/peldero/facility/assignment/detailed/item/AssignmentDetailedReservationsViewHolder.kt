/*
 * Holds the two text views of a guests row, found once when the holder is created. onBind copies
 * the item's title and guest text into them, and onDestroy clears both again.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class AssignmentDetailedReservationsViewHolder(
    view: View
) : FlexListAdapter.ViewHolder<AssignmentDetailedReservationsItem>(view) {
    private val titleText: TextView = view.findViewById(R.id.text_list_title)
    private val guestsText: TextView = view.findViewById(R.id.text_list_guest_names)

    override fun onBind(position: Int, item: AssignmentDetailedReservationsItem, payloads: List<Any>) {
        titleText.text = item.titleText
        // A null guestText, which means there are no guests, leaves this view empty.
        guestsText.text = item.guestText
    }

    override fun onDestroy() {
        titleText.text = null
        guestsText.text = null
    }
}
