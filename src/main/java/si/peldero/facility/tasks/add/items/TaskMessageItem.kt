/*
 * A FastAdapter list item that holds an editable task message and an optional speech icon, keeping
 * the typed text in its own message field so it outlives rebinding and saved state. Binding
 * attaches a text watcher and a keyboard closure to the current view, and unbinding detaches both,
 * so focusAndShowKeyboard only acts while a view is bound.
 */
package si.peldero.facility.tasks.add.items

import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.addTextChangedListener
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.common.models.InputType
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.util.showIf
import si.peldero.facility.util.showKeyboard

class TaskMessageItem(
    inputType: InputType,
    var message: String? = null,
    speechIconVisible: Boolean,
    internal val onSpeechIconClicked: () -> Unit,
    internal val onMessageChanged: (CharSequence?) -> Unit
) : AbstractSortableItem<TaskMessageItem.ViewHolder>() {

    var speechIconVisible = speechIconVisible
        private set

    /**
     * Items are ordered by the declaration position of their InputType.
     */
    override val sortOrder = inputType.ordinal
    override val savedInstanceStateKey = "add_task_message_item"

    /**
     * Set in bindView and cleared in unbindView; while null, focusAndShowKeyboard does nothing.
     */
    private var editTextClosure: (() -> Unit)? = null

    override val layoutRes = R.layout.item_task_message

    override val type: Int
        get() = R.id.add_task_message_input_item

    override fun getViewHolder(v: View): ViewHolder = ViewHolder(v)

    private var textWatcher: TextWatcher? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // A null message writes no key, and getString then restores null.
        message?.let { message -> outState.putString("message", message) }
        outState.putBoolean("speech_icon_visible", speechIconVisible)

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        message = savedInstanceState.getString("message")
        // A missing key restores false, hiding the icon.
        speechIconVisible = savedInstanceState.getBoolean("speech_icon_visible")
    }

    fun focusAndShowKeyboard() {
        editTextClosure?.invoke()
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<TaskMessageItem>(view) {
        private val editText = view.findViewById<AppCompatEditText>(R.id.task_message_edit_text)
        private val speechIcon = view.findViewById<View>(R.id.icon_speech)
        override fun bindView(item: TaskMessageItem, payloads: List<Any>) {
            // The text is set before this bind's watcher is attached, so it does not reach
            // onMessageChanged through that watcher.
            editText.setText(item.message)

            // Empty text is stored as null rather than as an empty string, matching what a saved
            // state without a message restores.
            val textWatcher = editText.addTextChangedListener(
                onTextChanged = { text, _, _, _ ->
                    item.message = if (text.isNullOrEmpty()) null else text.toString()
                },
                afterTextChanged = { editable -> item.onMessageChanged(editable) }
            )
            item.textWatcher = textWatcher
            item.editTextClosure = { editText.showKeyboard() }

            speechIcon.showIf { item.speechIconVisible }
            speechIcon.setOnClickListener { item.onSpeechIconClicked() }
        }

        override fun unbindView(item: TaskMessageItem) {
            // Removes the watcher that was stored on the item when it was last bound.
            item.textWatcher?.let { textWatcher ->
                editText.removeTextChangedListener(textWatcher)
            }
            item.editTextClosure = null
        }
    }
}
