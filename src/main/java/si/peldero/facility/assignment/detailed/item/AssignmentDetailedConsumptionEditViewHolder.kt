/*
 * Binds the row that lets the user add or edit consumption. onBind copies the item's title, icon
 * and icon background colour into views looked up once at construction, and routes a click
 * anywhere on the row to the listener with that item. onDestroy clears the text, the image and the
 * click listener, so the holder keeps no reference to the item.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.common.list.FlexListAdapter

class AssignmentDetailedConsumptionEditViewHolder(
    view: View,
    private val onEditConsumptionListener: (item: AbstractSortableItem<Int>) -> Unit,
) : FlexListAdapter.ViewHolder<AssignmentDetailedConsumptionEditItem>(view) {

    private val iconImageView = view.findViewById<ImageView>(R.id.add_or_edit_icon)
    private val titleTextView = view.findViewById<TextView>(R.id.add_or_edit_text)

    override fun onBind(position: Int, item: AssignmentDetailedConsumptionEditItem, payloads: List<Any>) {
        titleTextView.text = item.titleText
        iconImageView.setImageResource(item.iconResId)
        iconImageView.setBackgroundColor(item.iconBgColor)
        itemView.setOnClickListener { onEditConsumptionListener(item) }
    }

    override fun onDestroy() {
        titleTextView.text = null
        iconImageView.setImageDrawable(null)
        itemView.setOnClickListener(null)
    }
}
