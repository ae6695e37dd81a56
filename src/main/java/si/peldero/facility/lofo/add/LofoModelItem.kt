/*
 * Backs one row of the add list with a single editable text field whose value lives in the item's
 * model rather than in the view. While a holder is bound, a text watcher copies every edit into
 * model and then calls onModelChanged. The watcher and a keyboard-opening closure are kept on the
 * item so that unbinding can detach them. model also survives recreation through the saved-state
 * bundle.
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
import si.peldero.facility.util.showKeyboard

class LofoModelItem(
    inputType: LofoInputType,
    var model: String? = null,
    private val onModelChanged: (CharSequence?) -> Unit,
) : AbstractSortableItem<LofoModelItem.ViewHolder>() {

    override val layoutRes: Int
        get() = R.layout.item_lofo_model

    override val type: Int
        get() = R.id.item_type_lofo_model

    /**
     * The input type's ordinal serves as both the identifier and the sort position, so items built
     * from the same input type share an id.
     */
    override var identifier: Long = inputType.ordinal.toLong()

    override val sortOrder: Int = inputType.ordinal

    override val savedInstanceStateKey: String = "add_lost_and_found_model_item"

    private var textWatcher: TextWatcher? = null

    /**
     * Set only while a holder is bound and null otherwise, so focusAndShowKeyboard does nothing
     * for an unbound item.
     */
    private var editTextClosure: (() -> Unit)? = null

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null model writes nothing, so restoring from this bundle gives null again.
        model?.also {
            outState.putString("model", it)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        model = savedInstanceState.getString("model")
    }

    fun focusAndShowKeyboard() {
        editTextClosure?.invoke()
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoModelItem>(view) {
        private val editText: AppCompatEditText = view.findViewById(R.id.task_message_edit_text)

        override fun bindView(item: LofoModelItem, payloads: List<Any>) {
            // The text is set before the watcher is attached, so filling the field from model
            // neither fires onModelChanged nor rewrites model.
            editText.setText(item.model)
            val textWatcher = object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Empty input is stored as no model at all
                    item.model = if (s.isNullOrEmpty()) null else s.toString()
                }

                override fun afterTextChanged(s: Editable?) {
                    // Runs after onTextChanged has already updated model, so the callback sees the
                    // stored value; it receives the Editable, which can be empty rather than null.
                    item.onModelChanged.invoke(s)
                }
            }
            editText.addTextChangedListener(textWatcher)
            item.textWatcher = textWatcher
            item.editTextClosure = {
                editText.showKeyboard()
            }
        }

        override fun unbindView(item: LofoModelItem) {
            // The view is recycled, so a watcher left attached would keep writing later edits into
            // this item.
            item.textWatcher?.also { textWatcher ->
                editText.removeTextChangedListener(textWatcher)
            }
            item.editTextClosure = null
        }
    }
}
