/*
 * Fills one question row from a QuestionDataItem and clears it again when the holder is destroyed.
 * onBind sets the title, the optional last-audit and consequence lines, three indicator icons, and
 * a response button with its icon, tints and caption, then routes both click listeners back to the
 * item. onDestroy clears the text, the button image and tint, and both listeners, so a recycled
 * holder does not keep the previous item's values or lambdas.
 */
package si.peldero.facility.questionnaires.questions.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractChildViewHolder
import si.peldero.facility.util.setBackgroundTintRes
import si.peldero.facility.util.setImageAndTintRes
import si.peldero.facility.util.showIf

class QuestionViewHolder(view: View) : AbstractChildViewHolder<QuestionDataItem>(view) {

    private val messageTextView = view.findViewById<TextView>(R.id.item_question_message_text)
    private val consequenceTextView = view.findViewById<TextView>(R.id.item_question_consequence_text)
    private val lastAuditTextView = view.findViewById<TextView>(R.id.item_question_last_audit_text)
    private val commentImage = view.findViewById<ImageView>(R.id.item_question_comment_image)
    private val severityImage = view.findViewById<ImageView>(R.id.item_question_severity_image)
    private val fileImage = view.findViewById<ImageView>(R.id.item_question_file_image)

    private val responseBtnView = view.findViewById<View>(R.id.question_response_btn)
    private val responseBtnImage = responseBtnView.findViewById<ImageButton>(R.id.image_button_image)
    private val responseBtnTitle = responseBtnView.findViewById<TextView>(R.id.image_button_title)

    override fun onBind(position: Int, item: QuestionDataItem, payloads: List<Any>) {

        messageTextView.text = item.titleText

        // The condition is true only when the value is non-null, because let returns Unit and Unit
        // is never null. The text is assigned inside that same check, so a null value leaves the
        // previous text in place.
        lastAuditTextView.showIf { item.lastAuditText?.let { lastAuditTextView.text = it } != null }
        consequenceTextView.showIf { item.consequenceText?.let { consequenceTextView.text = it } != null }

        commentImage.showIf { item.hasComment }
        severityImage.showIf { item.hasSeverity }
        fileImage.showIf { item.hasUserFile }

        responseBtnImage.setImageAndTintRes(item.responseIconRes, item.responseIconTintRes)
        responseBtnImage.setBackgroundTintRes(item.responseIconBgTintRes)

        responseBtnTitle.text = item.iconTitle

        // Tapping the response button runs the item's action. Tapping anywhere else on the row
        // runs its click handler.
        responseBtnImage.setOnClickListener { item.invokeActionListener() }
        itemView.setOnClickListener { item.invokeClickListener() }
    }

    /**
     * Icon visibility is not reset here, because onBind sets it again on every bind.
     */
    override fun onDestroy() {
        messageTextView.text = null

        lastAuditTextView.text = null
        consequenceTextView.text = null

        responseBtnTitle.text = null
        responseBtnImage.setImageDrawable(null)
        responseBtnImage.backgroundTintList = null

        responseBtnImage.setOnClickListener(null)

        itemView.setOnClickListener(null)
    }
}
