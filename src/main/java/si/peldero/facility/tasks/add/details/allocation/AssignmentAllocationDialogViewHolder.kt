/*
 * Fills one allocation row with a title, a description and an optional tinted icon, and sends taps
 * to the adapter's click lambda. onBind sets everything for the current item. onDestroy clears the
 * text, the image and the click listener, so a released view keeps no reference to its last item.
 */
package si.peldero.facility.tasks.add.details.allocation

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import si.peldero.facility.R
import si.peldero.facility.common.dialog.base.BaseDialogDetailedDataItem
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.setImageAndTintRes
import si.peldero.facility.util.showIf

class AssignmentAllocationDialogViewHolder(
    view: View,
    private val onItemClickListener: (BaseDialogDetailedDataItem) -> Unit
) : FlexListAdapter.ViewHolder<BaseDialogDetailedDataItem>(view) {

    private val title: TextView = view.findViewById(R.id.assignment_allocation_item_title)
    private val description: TextView = view.findViewById(R.id.assignment_allocation_item_description)
    private val image: ImageView = view.findViewById(R.id.assignment_allocation_item_icon)

    override fun onBind(
        position: Int,
        item: BaseDialogDetailedDataItem,
        payloads: List<Any>
    ) {
        title.text = item.title
        description.text = item.details
        // The block sets the image and tint and returns true only when iconResId is non-null and
        // non-zero, so null or 0 returns false.
        image.showIf {
            if (item.iconResId != null && (item.iconResId == null || item.iconResId != 0)) {
                image.setImageAndTintRes(
                    item.iconResId,
                    item.iconTintResId
                )
                true
            } else {
                false
            }
        }
        // The listener is replaced on every bind, so the captured item always matches the row
        // currently shown.
        itemView.setOnClickListener { onItemClickListener.invoke(item) }
    }

    override fun onDestroy() {
        title.text = null
        description.text = null
        image.setImageDrawable(null)
        itemView.setOnClickListener(null)
    }
}
