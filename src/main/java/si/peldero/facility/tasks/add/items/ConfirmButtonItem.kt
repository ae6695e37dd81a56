/*
 * Adds a confirm button row to the sortable list and passes its clicks to a listener supplied by
 * the caller. The item has no state of its own, so saving and restoring do nothing.
 */
package si.peldero.facility.tasks.add.items

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem

class ConfirmButtonItem(
    val onConfirmClicked: ConfirmedClickedListener,
    override val sortOrder: Int
) : AbstractSortableItem<ConfirmButtonItem.ViewHolder>() {

    override val savedInstanceStateKey = "confirm_button_item"

    override val type: Int
        get() = R.id.item_btn_confirm
    override val layoutRes: Int
        get() = R.layout.item_btn_confirm

    override fun getViewHolder(v: View) = ViewHolder(v)

    override fun onSaveInstanceState(outState: Bundle) {
        // nothing that we want to save
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // nothing that we want to restore
    }

    /**
     * Implemented by the owner of the list, which decides what confirming does.
     */
    interface ConfirmedClickedListener {

        fun onConfirmClicked()
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<ConfirmButtonItem>(view) {

        private val onConfirmedButton = itemView.findViewById<TextView>(R.id.btn_confirm)

        override fun unbindView(item: ConfirmButtonItem) {
        }

        override fun bindView(item: ConfirmButtonItem, payloads: List<Any>) {
            // The listener is set again on every bind, replacing the previous one, so a reused
            // view holder calls the callback of the item it currently shows.
            onConfirmedButton.setOnClickListener {
                item.onConfirmClicked.onConfirmClicked()
            }
        }
    }
}
