/*
 * Binds one expandable parent row of a selectable list: a title, a three-state checkbox and an
 * arrow, each marked activated while the item is expanded. Row clicks go to onItemClickListener
 * together with this holder, and checkbox changes go to onItemCheckListener with the new Boolean?
 * state. onExpand and onCollapse animate the arrow, while onBind sets it straight to the matching
 * angle. onDestroy clears the text and both listeners.
 */
package si.peldero.facility.common.list.selectable.impl.expandable

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.buildware.widget.indeterm.IndeterminateCheckBox

import si.peldero.facility.R
import si.peldero.facility.common.list.FlexExpandableListAdapter

class CommonSelectableParentViewHolder(
        view: View,
        private val onItemClickListener: (CommonSelectableParentDataItem, CommonSelectableParentViewHolder) -> Unit,
        private val onItemCheckListener: (CommonSelectableParentDataItem, Boolean?) -> Unit
) : FlexExpandableListAdapter.ParentViewHolder<CommonSelectableParentDataItem>(view) {

    private val title: TextView = view.findViewById(R.id.common_selectable_parent_item_title)
    private val checkbox: IndeterminateCheckBox = view.findViewById(R.id.common_selectable_parent_item_checkbox)
    private val arrow: ImageView = view.findViewById(R.id.common_selectable_parent_item_arrow)

    override fun onBind(position: Int, item: CommonSelectableParentDataItem, payloads: List<Any>) {
        title.text = item.title
        title.isActivated = item.isExpanded

        // The listener is removed first so that setting this item's state does not report a change
        // through the listener left from the previous item.
        checkbox.setOnStateChangedListener(null)
        checkbox.setState(item.isChecked)
        // A null isChecked, meaning neither checked nor unchecked, is shown as indeterminate.
        checkbox.setIndeterminate(item.isChecked == null)
        checkbox.setOnStateChangedListener { _, b -> onItemCheckListener(item, b) }
        checkbox.isActivated = item.isExpanded

        arrow.clearAnimation()
        arrow.isActivated = item.isExpanded
        // These are the same end angles that toggle animates to, so a rebound row looks like one
        // that was just animated.
        arrow.rotation = if (item.isExpanded) 180f else 0f

        itemView.isActivated = item.isExpanded
        itemView.setOnClickListener { onItemClickListener(item, this) }
    }

    override fun onExpand() {
        toggle(true)
    }

    override fun onCollapse() {
        toggle(false)
    }

    override fun onDestroy() {
        title.text = null
        checkbox.setOnStateChangedListener(null)
        itemView.setOnClickListener(null)
    }

    private fun toggle(show: Boolean) {
        // The animation starts from the arrow's current rotation and ends at 180 when expanding or
        // 0 when collapsing.
        ViewCompat.animate(arrow).rotation(if (show) 180f else 0f).start()
    }
}
