/*
 * Shows one metadata row as read-only: a title, an icon tinted primary, and a value looked up
 * through getValue by questionnaire id and meta id. onBind resets every view on each bind. It
 * makes the value field non-focusable, hides and unhooks the confirm and cancel buttons, and sends
 * taps on the field or the row to the item's click listener. metaItem, valueEditText and both
 * buttons are internal, so other code in the module can reach them. Whatever it changes there is
 * undone by the next onBind.
 */
package si.peldero.facility.questionnaires.questions.adapter

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractChildViewHolder
import si.peldero.facility.util.setBackgroundTintRes
import si.peldero.facility.util.setImageAndTintRes

/**
 * getValue takes the questionnaire id first and the meta id second; a null result leaves the value
 * field empty.
 */
open class MetaViewHolder(view: View, internal val getValue: (Long, Long) -> String?) :
    AbstractChildViewHolder<MetaDataItem>(view) {
    internal val metaItem: ConstraintLayout = view.findViewById(R.id.item_meta)
    private val metaImageView: ImageView = view.findViewById(R.id.item_meta_image)
    private val descriptionTextView: TextView = view.findViewById(R.id.item_meta_description_text)
    internal val valueEditText: EditText = view.findViewById(R.id.item_meta_value_edit_text)
    internal val btnConfirm: ImageButton = view.findViewById(R.id.item_meta_btn_edit_confirm)
    internal val btnCancel: ImageButton = view.findViewById(R.id.item_meta_btn_edit_cancel)

    /**
     * Views are recycled, so every bind must restore the read-only state; focus, visible buttons
     * or listeners left by an earlier bind would otherwise leak into this row.
     */
    override fun onBind(position: Int, item: MetaDataItem, payloads: List<Any>) {
        metaItem.setBackgroundTintRes(R.color.transparent)
        descriptionTextView.text = item.titleText
        metaImageView.setImageAndTintRes(item.iconRes, R.color.primary)

        valueEditText.setBackgroundResource(R.drawable.flex_edit_text_background_no_inset)
        valueEditText.setBackgroundTintRes(R.color.transparent)
        valueEditText.setText(getValue(item.questionnaireId, item.metaId))
        // With cursor, long-click and focus all off, a tap never opens the keyboard and only the
        // click listener reacts.
        valueEditText.isCursorVisible = false
        valueEditText.isLongClickable = false
        valueEditText.isFocusable = false
        valueEditText.isFocusableInTouchMode = false
        btnConfirm.isVisible = false
        btnCancel.isVisible = false
        btnConfirm.setOnClickListener(null)
        btnCancel.setOnClickListener(null)
        // Both the field and the row forward to the same handler, so a tap anywhere in the row
        // behaves alike.
        valueEditText.setOnClickListener { item.invokeClickListener() }
        itemView.setOnClickListener { item.invokeClickListener() }
    }

    /**
     * Drops the text, image and row listener; the field's own click listener stays until the next
     * onBind replaces it.
     */
    override fun onDestroy() {
        descriptionTextView.text = null
        valueEditText.setText(null)
        metaImageView.setImageDrawable(null)
        itemView.setOnClickListener(null)
    }
}
