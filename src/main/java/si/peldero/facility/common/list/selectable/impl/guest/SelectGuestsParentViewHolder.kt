/*
 * Binds a reservation group header: a title plus an arrow whose activated state and rotation show
 * whether the group is expanded. Binding sets the rotation at once. onExpand and onCollapse
 * animate it to the same 180 and 0 degree angles, so a later rebind lands where the animation
 * ended.
 */
package si.peldero.facility.common.list.selectable.impl.guest

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat

import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractParentViewHolder

class SelectGuestsParentViewHolder(
    view: View,
    private val onItemClickListener: (item: SelectGuestsParentDataItem, viewHolder: SelectGuestsParentViewHolder) -> Unit
) : AbstractParentViewHolder<SelectGuestsParentDataItem>(view) {

    private val title = view.findViewById<TextView>(R.id.select_guests_parent_item_title)
    private val arrow = view.findViewById<ImageView>(R.id.select_guests_parent_item_arrow)

    override fun onBind(position: Int, item: SelectGuestsParentDataItem, payloads: List<Any>) {
        title.text = item.title
        title.isActivated = item.isExpanded
        arrow.clearAnimation()
        arrow.isActivated = item.isExpanded
        // The angle is set directly rather than animated, so a reused holder never shows the
        // previous item's arrow.
        arrow.rotation = if (item.isExpanded) 180f else 0f
        itemView.isActivated = item.isExpanded

        // The holder itself is passed along with the item, so the callback can act on this
        // particular row.
        itemView.setOnClickListener {
            onItemClickListener(item, this)
        }
    }

    override fun onExpand() {
        toggle(true)
    }

    override fun onCollapse() {
        toggle(false)
    }

    override fun onDestroy() {
        title.text = null
        itemView.setOnClickListener(null)
    }

    private fun toggle(isExpanded: Boolean) {
        val rotation = if (isExpanded) 180f else 0f
        ViewCompat.animate(arrow).rotation(rotation).start()
    }

}
