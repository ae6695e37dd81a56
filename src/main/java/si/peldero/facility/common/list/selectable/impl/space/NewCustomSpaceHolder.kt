/*
 * Binds the add-custom-space row, which shows either a tappable prompt or a text input depending
 * on the item's isAddCustomTagOpened flag. Taps only call the item's open and close listeners, and
 * the holder never changes the flag itself, so the row switches only when it is bound again with a
 * different item. Confirming by button or by the keyboard's done action passes non-empty text to
 * addNewItemListener. onDestroy clears the text and the click listeners.
 */
package si.peldero.facility.common.list.selectable.impl.space

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setActionDoneListener
import si.peldero.facility.util.showKeyboard

class NewCustomSpaceHolder(view: View) : FlexListAdapter.ViewHolder<NewCustomSpaceDataItem>(view) {

    private val addLayout: LinearLayout = view.findViewById(R.id.first_layout)
    private val addTextView: TextView = view.findViewById(R.id.add_text)

    private val inputLayout: LinearLayout = view.findViewById(R.id.second_layout)
    private val cancel: Button = view.findViewById(R.id.cancel_button)
    private val confirm: Button = view.findViewById(R.id.confirm_button)
    private val inputEditText: EditText = view.findViewById(R.id.input)

    override fun onBind(position: Int, item: NewCustomSpaceDataItem, payloads: List<Any>) {
        with(item) {
            addLayout.setOnClickListener { openNewItemListener() }

            confirm.setOnClickListener {
                confirm(this)
            }

            cancel.setOnClickListener {
                inputEditText.hideKeyboard()
                closeNewItemListener()
            }

            // One translated string serves as both the prompt label and the input hint.
            val hint = TranslationUtil.getString(itemView.context, R.string.add_custom_space)
            addTextView.text = hint

            // Each bind in the open state clears earlier text and then focuses the field with the
            // keyboard shown, so a rebind discards anything typed before.
            if (isAddCustomTagOpened) {
                inputEditText.setText(null)
                inputEditText.hint = hint

                addLayout.visibility = View.GONE
                inputLayout.visibility = View.VISIBLE

                inputEditText.apply {
                    setActionDoneListener {
                        confirm(item)
                    }
                    requestFocus()
                    showKeyboard()
                }

            } else {
                inputLayout.visibility = View.GONE
                addLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Null or empty input does nothing, and the keyboard stays up. Whitespace-only text still
     * counts as non-empty and is passed on.
     */
    private fun confirm(item: NewCustomSpaceDataItem) {
        val inputValue = inputEditText.text?.toString()
        if (!inputValue.isNullOrEmpty()) {
            inputEditText.hideKeyboard()
            item.addNewItemListener(inputValue)
        }
    }

    /**
     * Clearing the listeners stops the views from keeping the lambdas that capture the bound item.
     */
    override fun onDestroy() {
        addTextView.text = null
        inputEditText.setText(null)
        inputEditText.hint = null

        addLayout.setOnClickListener(null)
        confirm.setOnClickListener(null)
        cancel.setOnClickListener(null)
    }
}
