/*
 * Backs a free-text description row whose EditText writes every edit into `description` and
 * reports it through `onDescriptionChanged`. It can also show a speech icon that forwards clicks.
 * While the item is bound, the view holder stores a watcher and a keyboard closure on the item.
 * `unbindView` detaches both, so `focusAndShowKeyboard` only acts while a view is attached. The
 * description and the icon's visibility are saved to and restored from a Bundle.
 */
package si.peldero.facility.lofo.add

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.common.models.LofoInputType
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.util.showIf
import si.peldero.facility.util.showKeyboard

class LofoDescriptionItem(
    inputType: LofoInputType,
    var description: String? = null,
    speechIconVisible: Boolean,
    private val onSpeechIconClicked: () -> Unit,
    private val onDescriptionChanged: (CharSequence?) -> Unit,
) : AbstractSortableItem<LofoDescriptionItem.ViewHolder>() {
    override val type = R.id.adapter_item_lofo_description
    override val layoutRes = R.layout.item_lofo_description

    /**
     * Set only from the constructor or on restore; nothing else in the item changes it.
     */
    var speechIconVisible: Boolean = speechIconVisible
        private set

    override val sortOrder: Int = inputType.ordinal

    /**
     * Captures the currently bound EditText; it is null whenever no view is bound, so the call in
     * `focusAndShowKeyboard` is then skipped.
     */
    private var editTextClosure: (() -> Unit)? = null
    /**
     * Keeps the exact watcher instance so `unbindView` can remove it from a recycled EditText;
     * otherwise that view would keep writing into this item.
     */
    private var textWatcher: TextWatcher? = null

    override val savedInstanceStateKey: String = "add_lost_and_found_description_item"

    override fun getViewHolder(v: View) = ViewHolder(v)

    override fun onSaveInstanceState(outState: Bundle) {
        description?.also { outState.putString("description", it) }
        outState.putBoolean("speech_icon_visible", speechIconVisible)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        description = savedInstanceState.getString("description")
        // A missing key reads as false, which hides the icon.
        speechIconVisible = savedInstanceState.getBoolean("speech_icon_visible")
    }

    fun focusAndShowKeyboard() {
        editTextClosure?.invoke()
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoDescriptionItem>(view) {
        private val editText: AppCompatEditText = view.findViewById(R.id.task_message_edit_text)
        private val speechIcon: View = view.findViewById(R.id.icon_speech)

        override fun bindView(item: LofoDescriptionItem, payloads: List<Any>) {
            // The text is set before the new watcher is attached, so filling the field on bind
            // does not report a change.
            editText.setText(item.description)
            val watcher = object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) = with(item) {
                    // The callback receives the raw Editable, which may be empty rather than null.
                    onDescriptionChanged(p0)
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(seq: CharSequence?, start: Int, before: Int, count: Int) {
                    // Empty text maps to null. Deleting the last character sets `description` to
                    // null, not to an empty string, so a save stores no key.
                    val text = seq?.let { if (it.isNotEmpty()) seq.toString() else null }
                    item.description = text
                }

            }
            editText.addTextChangedListener(watcher)
            item.textWatcher = watcher
            item.editTextClosure = { editText.showKeyboard() }
            speechIcon.showIf { item.speechIconVisible }
            speechIcon.setOnClickListener { item.onSpeechIconClicked() }
        }

        override fun unbindView(item: LofoDescriptionItem) {
            item.textWatcher?.also { editText.removeTextChangedListener(it) }
            item.editTextClosure = null
        }
    }
}
