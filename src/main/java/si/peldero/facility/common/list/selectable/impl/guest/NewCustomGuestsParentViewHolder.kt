/*
 * Shows a guest parent row's title and calls onNewCustomItemListener, which receives no item,
 * whenever the row is clicked.
 */
package si.peldero.facility.common.list.selectable.impl.guest

import android.view.View
import android.widget.TextView

import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractParentViewHolder

class NewCustomGuestsParentViewHolder(
    view: View,
    val onNewCustomItemListener: () -> Unit
) : AbstractParentViewHolder<NewCustomGuestsParentDataItem>(view) {

    private val title: TextView = view.findViewById(R.id.new_custom_guests_parent_item_title)

    override fun onBind(
        position: Int,
        item: NewCustomGuestsParentDataItem,
        payloads: List<Any>
    ) {
        title.text = item.title

        itemView.setOnClickListener { onNewCustomItemListener() }
    }

    override fun onDestroy() {
        // The click listener is dropped so that a destroyed holder can no longer call the
        // callback.
        title.text = null
        itemView.setOnClickListener(null)
    }

    /**
     * The row looks the same whether it is expanded or collapsed.
     */
    override fun onExpand() { }

    override fun onCollapse() { }
}
