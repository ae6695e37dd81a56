/*
 * Binds the confirm row by setting both button labels from the item and forwarding their clicks to
 * the callbacks the adapter passes in. onDestroy undoes the bind.
 */
package si.peldero.facility.noticeboard.add

import android.view.View
import android.widget.Button
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class NoticeAddConfirmViewHolder(
    view: View,
    private val onConfirmClicked: () -> Unit,
    private val onCancelClicked: () -> Unit
) : FlexListAdapter.ViewHolder<NoticeAddConfirmDataItem>(view) {
    private val cancel: Button = view.findViewById(R.id.messages_add_confirm_item_cancel)
    private val confirm: Button = view.findViewById(R.id.messages_add_confirm_item_confirm)

    override fun onBind(
        position: Int,
        item: NoticeAddConfirmDataItem,
        payloads: List<Any>
    ) {
        cancel.text = item.cancelText
        // setOnClickListener replaces any earlier listener, so binding again does not stack click
        // handlers.
        cancel.setOnClickListener { onCancelClicked.invoke() }
        confirm.text = item.confirmText
        confirm.setOnClickListener { onConfirmClicked.invoke() }
    }

    /**
     * Clearing the listeners drops the buttons' references to the adapter's callbacks once the
     * holder is destroyed.
     */
    override fun onDestroy() {
        cancel.text = null
        cancel.setOnClickListener(null)
        confirm.text = null
        confirm.setOnClickListener(null)
    }
}
