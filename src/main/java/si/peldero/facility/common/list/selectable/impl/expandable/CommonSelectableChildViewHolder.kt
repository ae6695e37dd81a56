/*
 * Binds a child row's title and checkbox, and sends both checkbox changes and row clicks to one
 * listener, which receives the bound item.
 */
package si.peldero.facility.common.list.selectable.impl.expandable

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexExpandableListAdapter

/**
 * Optional view-holder implementation for the child views in expandable implementations
 */
class CommonSelectableChildViewHolder(
    view: View,
    private val onItemClickListener: ((CommonSelectableChildDataItem) -> Unit)
) : FlexExpandableListAdapter.ChildViewHolder<CommonSelectableChildDataItem>(view) {
    private val title: TextView = view.findViewById(R.id.title)
    private val checkbox: CheckBox = view.findViewById(R.id.checkbox)

    override fun onBind(
        adapterPosition: Int,
        item: CommonSelectableChildDataItem,
        payloads: List<Any>
    ) {
        title.text = item.title

        // Prevent recycled views from listening to change events
        checkbox.setOnCheckedChangeListener(null)

        // Set checkbox state
        checkbox.isChecked = item.isSelected
        // Installed after isChecked is set, so the programmatic state change above does not fire
        // it; any later user toggle calls the listener.
        checkbox.setOnCheckedChangeListener { _, _ ->
            onItemClickListener.invoke(item)
        }

        // Tapping anywhere on the row calls the same listener, so row and checkbox share one
        // toggle path.
        itemView.setOnClickListener {
            onItemClickListener.invoke(item)
        }
    }

    /**
     * Clears the text and both listeners so a released holder keeps no reference to the last item
     * or its callback.
     */
    override fun onDestroy() {
        title.text = null
        checkbox.setOnCheckedChangeListener(null)
        itemView.setOnClickListener(null)
    }
}
