/*
 * Binds a CommonSelectableDataItem to a row by showing its title and selection flag, and passes
 * row taps with the bound item to the given listener. onDestroy clears both the title text and the
 * click listener.
 */
package si.peldero.facility.common.list.selectable.impl

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class CommonSelectableViewHolder(
	view: View, private val onItemClickListener: (CommonSelectableDataItem) -> Unit
) : FlexListAdapter.ViewHolder<CommonSelectableDataItem>(view) {



	private val title: TextView = view.findViewById(R.id.common_selectable_item_title)

	override fun onBind(
		position: Int, item: CommonSelectableDataItem, payloads: List<Any>
	) {
		title.text = item.title
		// The selected state on the TextView lets state-based styling show whether the item is
		// selected.
		title.isSelected = item.isSelected

		// The listener is set again on every bind, so a tap always reports the item most recently
		// bound.
		itemView.setOnClickListener {
			onItemClickListener.invoke(item)
		}
	}

	override fun onDestroy() {
		title.text = null
		itemView.setOnClickListener(null)
	}
}
