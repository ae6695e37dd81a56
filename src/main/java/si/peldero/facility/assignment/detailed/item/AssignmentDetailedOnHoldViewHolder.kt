/*
 * Binds an on-hold item to two text views and a release control. Each text view gets its text only
 * when the matching field is non-null, and showIf receives that result. The release holder is
 * given an oval outline and a click handler that passes the bound item to the callback supplied by
 * the constructor. onDestroy undoes all of this: it clears the texts, removes the outline
 * provider, turns off clipping and drops the listener.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.outlineOval
import si.peldero.facility.util.showIf

class AssignmentDetailedOnHoldViewHolder(
    view: View,
    private val onItemReleaseHoldClickListener: ((AbstractSortableItem<Int>) -> Unit)
): FlexListAdapter.ViewHolder<AssignmentDetailedOnHoldItem>(view) {

    private val onHoldDate = view.findViewById<TextView>(R.id.assignment_on_hold_date)
    private val onHoldMessage = view.findViewById<TextView>(R.id.assignment_on_hold_message)
    private val onHoldReleaseHolder = view.findViewById<View>(R.id.assignment_on_hold_image_holder)

    override fun onBind(position: Int, item: AssignmentDetailedOnHoldItem, payloads: List<Any>) {
        onHoldDate.showIf {
            item.onHoldDateText?.let {
                onHoldDate.text = it
                true
            } ?: false
        }
        onHoldMessage.showIf {
            item.onHoldMessageText?.let {
                onHoldMessage.text = it
                true
            } ?: false
        }

        onHoldReleaseHolder.outlineOval()
        // The lambda captures the item from this bind; each rebind replaces the listener, so a
        // click always reports the item currently shown.
        onHoldReleaseHolder.setOnClickListener {onItemReleaseHoldClickListener(item)}
    }

    override fun onDestroy() {
        onHoldDate.text = null
        onHoldMessage.text = null
        // Resetting outline, clipping and listener here keeps a reused view from carrying the
        // previous item's shape or click target.
        onHoldReleaseHolder.outlineProvider = null
        onHoldReleaseHolder.clipToOutline = false
        onHoldReleaseHolder.setOnClickListener(null)
    }
}
