/*
 * Binds one guest field row: a title and an EditText that reads its state from the adapter
 * callbacks and sends edits back through setValue. onBind configures and fills the field, then
 * attaches a watcher, and onDestroy detaches it and clears the views.
 */
package si.peldero.facility.common.list.selectable.impl.guest.info

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.setTextColorRes

class GuestInfoViewHolder(
        view: View,
        private val isEnabled: (GuestInfoDataItem.Type) -> Boolean,
        private val getValue: (GuestInfoDataItem.Type) -> String?,
        private val setValue: (GuestInfoDataItem.Type, String?) -> Unit
) : FlexListAdapter.ViewHolder<GuestInfoDataItem>(view) {

    private val titleText: TextView = view.findViewById(R.id.guest_info_item_title)
    private val editText: EditText = view.findViewById(R.id.guest_info_item_edit)

    /**
     * Kept so onDestroy can detach the listener added in onBind.
     */
    private var textWatcher: TextWatcher? = null

    override fun onBind(position: Int, item: GuestInfoDataItem, payloads: List<Any>) {

        titleText.text = item.title

        val isEnabled = isEnabled(item.type)
        editText.setTextColorRes(if (isEnabled) R.color.primary_dark else R.color.gray_darker)
        editText.isEnabled = isEnabled
        editText.hint = item.textHint
        editText.inputType = item.inputType
        // Filled before the watcher is attached, so loading the value does not write it back or
        // trigger the confirm check.
        editText.setText(getValue(item.type))

        textWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Blank input is stored as null; for example, "  " becomes null.
                setValue(item.type, editable.takeUnless { it.isNullOrBlank() }?.toString())
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }.also { editText.addTextChangedListener(it) }
    }

    override fun onDestroy() {
        val textWatcher = this.textWatcher
        if (textWatcher != null) {
            editText.removeTextChangedListener(textWatcher)
        }
        this.textWatcher = null
        // Runs after the watcher is removed, so this reset does not write null into the guest
        // data.
        editText.setText(null)
        titleText.text = null
    }
}
