/*
 * Binds a CustomSelectableDataItem to a row by showing its title and selection flag, and passes
 * row taps with the bound item to the given listener. It uses the same title view id as
 * CommonSelectableViewHolder.
 */
package si.peldero.facility.common.list.selectable.impl

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class CustomSelectableViewHolder(
	view: View, private val onItemClickListener: (CustomSelectableDataItem) -> Unit
) : FlexListAdapter.ViewHolder<CustomSelectableDataItem>(view) {

	private val title: TextView = view.findViewById(R.id.common_selectable_item_title)

	override fun onBind(
		position: Int, item: CustomSelectableDataItem, payloads: List<Any>
	) {
		title.text = item.title
		// The selected state on the TextView lets state-based styling show whether the item is
		// selected.
		title.isSelected = item.isSelected

		itemView.setOnClickListener {
			onItemClickListener.invoke(item)
		}
	}

	override fun onDestroy() {
		// Clearing the text and the listener stops the row from keeping the last bound item's data
		// and click handler.
		title.text = null
		itemView.setOnClickListener(null)
	}
}
