/*
 * Binds a text-like meta row that switches between a read-only display and an inline editor.
 * onBind picks the mode from the payloads: a "STATE_EDITABLE" payload enters edit mode, and
 * anything else gives normal mode. In normal mode a tap rebinds the holder itself with that
 * payload. In edit mode every text change goes to onMetaValueChanged through a stored TextWatcher.
 * Confirm or Done sends the text through onMetaActionClicked, and cancel sends an empty string.
 * Each bind and onDestroy removes the stored watcher, so at most one stays attached.
 */
package si.peldero.facility.questionnaires.questions.adapter

import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.core.widget.doAfterTextChanged
import si.peldero.common.models.common.KeyInputType
import si.peldero.common.utils.with
import si.peldero.facility.R
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setActionDoneListener
import si.peldero.facility.util.setBackgroundTintRes
import si.peldero.facility.util.showKeyboard

/**
 * getValue is called with the questionnaire id and meta id to fill the text in normal mode.
 */
class MetaTextViewHolder(view: View, getValue: (Long, Long) -> String?) :
    MetaViewHolder(view, getValue) {
    /**
     * This is set only in edit mode and kept so it can be removed later.
     */
    private var textWatcher: TextWatcher? = null

    companion object;

    override fun onBind(position: Int, data: MetaDataItem, payloads: List<Any>) {
        // The previous watcher goes before super.onBind sets this row's text, so that text is not
        // reported to the item bound earlier.
        textWatcher?.let { valueEditText.removeTextChangedListener(it) }
        textWatcher = null
        super.onBind(position, data, payloads)
        // The mode is written back to the item, so it shows the last bind. A rebind with no
        // payload, or with other payloads, returns the row to normal.
        data.state = if (payloads.contains("STATE_EDITABLE")) {
            "STATE_EDITABLE"
        } else {
            "STATE_NORMAL"
        }

        if (data.state == "STATE_EDITABLE") {
            onStateEditable(data)
        } else {
            onStateNormal(position, data)
        }
    }


    /**
     * Removing the watcher stops a destroyed holder from reporting edits.
     */
    override fun onDestroy() {
        textWatcher?.let { valueEditText.removeTextChangedListener(it) }
        textWatcher = null
        super.onDestroy()
    }

    private fun onStateNormal(position: Int, data: MetaDataItem) {
        metaItem.setBackgroundTintRes(R.color.transparent)
        valueEditText.setBackgroundResource(R.drawable.flex_edit_text_background_no_inset)
        valueEditText.setBackgroundTintRes(R.color.transparent)
        // The text comes from getValue, not from data.valueText. No watcher is attached at this
        // point, so setting it reports no change.
        valueEditText.setText(getValue(data.questionnaireId, data.metaId))
        valueEditText.isCursorVisible = false
        valueEditText.isLongClickable = false
        // Because the field cannot take focus, a tap goes to the click listener below instead of
        // starting an edit.
        valueEditText.isFocusable = false
        valueEditText.isFocusableInTouchMode = false
        btnConfirm.visibility = View.GONE
        btnCancel.visibility = View.GONE
        btnConfirm.setOnClickListener(null)
        btnCancel.setOnClickListener(null)
        // NUMBER allows decimal digits, TEXT_SINGLE keeps one line and ends it with an ellipsis,
        // and other types wrap.
        when (data.inputType) {
            KeyInputType.NUMBER -> {
                valueEditText.inputType = InputType.TYPE_CLASS_NUMBER.with(InputType.TYPE_NUMBER_FLAG_DECIMAL)
            }
            KeyInputType.TEXT_SINGLE -> {
                valueEditText.isSingleLine = true
                valueEditText.ellipsize = TextUtils.TruncateAt.END
            }
            else -> {
                valueEditText.isSingleLine = false
            }
        }

        // The position and item are captured at bind time, and the holder switches itself to edit
        // mode without going through the adapter.
        itemView.setOnClickListener {
            onBind(position, data, mutableListOf("STATE_EDITABLE"))
            valueEditText.showKeyboard()
        }
        valueEditText.setOnClickListener {
            onBind(position, data, mutableListOf("STATE_EDITABLE"))
            valueEditText.showKeyboard()
        }
    }

    private fun onStateEditable(data: MetaDataItem) {
        metaItem.setBackgroundTintRes(R.color.teal_green)
        valueEditText.setBackgroundResource(R.drawable.flex_edit_text_meta_background)
        valueEditText.setBackgroundTintRes(R.color.primary)
        valueEditText.isCursorVisible = true
        valueEditText.isLongClickable = true
        valueEditText.isFocusable = true
        valueEditText.isFocusableInTouchMode = true
        // doAfterTextChanged returns the watcher it adds, and it is kept so the next bind can
        // remove it. A null editable is reported as an empty string.
        textWatcher = valueEditText.doAfterTextChanged { editable ->
            val value = editable?.toString() ?: ""
            data.invokeValueChangedListener(value)
        }
        valueEditText.setActionDoneListener {
            valueEditText.hideKeyboard()
            data.invokeActionListener(valueEditText.text.toString())
        }
        valueEditText.isSingleLine = data.inputType == KeyInputType.TEXT_SINGLE
        valueEditText.requestFocus()
        btnConfirm.visibility = View.VISIBLE
        btnCancel.visibility = View.VISIBLE
        // Click listeners are cleared so a tap while editing does not rebind and stack another
        // watcher.
        valueEditText.setOnClickListener(null)
        itemView.setOnClickListener(null)
        // Confirm and Done send the same current text. Neither switches this holder back to
        // normal, which waits for the next bind.
        btnConfirm.setOnClickListener {
            valueEditText.hideKeyboard()
            data.invokeActionListener(valueEditText.text.toString())
        }
        btnCancel.setOnClickListener {
            valueEditText.hideKeyboard()
            data.invokeActionListener("")
        }
    }


}
