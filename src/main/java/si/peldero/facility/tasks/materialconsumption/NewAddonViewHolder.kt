/*
 * Binds one list row that shows either a tappable add prompt or a text input with confirm and
 * cancel buttons, chosen by the item's open flag at bind time. Taps on the prompt and buttons only
 * invoke the item's callbacks, so the layout changes only when onBind runs again with a different
 * flag.
 */
package si.peldero.facility.tasks.materialconsumption

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setActionDoneListener
import si.peldero.facility.util.showKeyboard

class NewAddonViewHolder(view: View) : FlexListAdapter.ViewHolder<NewAddonDataItem>(view) {
    private val addLayout: LinearLayout = view.findViewById(R.id.first_layout)
    private val inputLayout: LinearLayout = view.findViewById(R.id.second_layout)
    private val cancel: Button = view.findViewById(R.id.cancel_button)
    private val confirm: Button = view.findViewById(R.id.confirm_button)
    private val inputEditText: EditText = view.findViewById(R.id.input)

    override fun onBind(position: Int, item: NewAddonDataItem, payloads: List<Any>) {
        addLayout.setOnClickListener { item.openNewItemListener() }
        confirm.setOnClickListener { confirm(item) }
        cancel.setOnClickListener {
            inputEditText.hideKeyboard()
            item.closeNewItemListener()
        }
        // Opening clears leftover text, then focuses the field and raises the keyboard so typing
        // can start at once.
        if (item.isAddCustomTagOpened) {
            inputEditText.setText(null)
            inputEditText.hint = TranslationUtil.getString(inputEditText.context, R.string.add_addon_item)

            addLayout.visibility = View.GONE
            inputLayout.visibility = View.VISIBLE

            // Pressing Done on the keyboard submits the same way as the confirm button.
            inputEditText.setActionDoneListener { confirm(item) }
            inputEditText.requestFocus()
            inputEditText.showKeyboard()

        } else {
            inputLayout.visibility = View.GONE
            addLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Detaches the click listeners so these views stop holding the bound item's callbacks.
     */
    override fun onDestroy() {
        addLayout.setOnClickListener(null)
        confirm.setOnClickListener(null)
        cancel.setOnClickListener(null)
    }

    private fun confirm(item: NewAddonDataItem) {
        // Null or empty text does nothing, so the keyboard stays open and no callback fires.
        // Typing "abc" hides the keyboard and passes "abc" on, and spaces-only text also passes.
        inputEditText.text?.toString().takeUnless { it.isNullOrEmpty() }?.let { enteredText ->
            inputEditText.hideKeyboard()
            item.addNewItemListener(enteredText)
        }
    }

}
