/*
 * Shows one question's header row in a sortable FastAdapter list, with the question title, the
 * answer's severity label and a response button, plus a colour strip tinted like the button
 * background. Data holds lambdas rather than values, so each bind reads the question and answer as
 * they are at that moment. The holder copies everything from the item in bindView and clears it
 * again in unbindView. Tapping the button calls the optional responseClickListener.
 */
package si.peldero.facility.questionnaires.add.question.items

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.common.models.Answer
import si.peldero.common.models.Question
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.questionnaires.add.question.QuestionnaireInputType
import si.peldero.facility.util.setBackgroundTintRes
import si.peldero.facility.util.setImageAndTintRes

class QuestionHeaderItem(
    inputType: QuestionnaireInputType,
    val data: Data,
    private val responseClickListener: (() -> Unit)?,
    private val sharedPreferences: SharedPreferences
) : AbstractSortableItem<QuestionHeaderItem.ViewHolder>() {

    /**
     * Fixed view-type id; FastAdapter reuses holders only between items of the same type, so
     * another item type must not share this value.
     */
    override val type = 2131362736
    override val layoutRes = R.layout.item_question_header

    /**
     * Position among sortable items follows the declaration order of the input type enum, so
     * ordinal 0 sorts first.
     */
    override val sortOrder: Int = inputType.ordinal
    override var savedInstanceStateKey: String? = null

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    /**
     * No state is saved or restored, and savedInstanceStateKey stays null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<QuestionHeaderItem>(view) {

        private val messageTextView = view.findViewById<TextView>(R.id.item_question_header_message)
        private val severityTextView = view.findViewById<TextView>(R.id.item_question_header_severity)
        private val responseBtnView: View = view.findViewById(R.id.item_question_header_response_btn)
        private val responseBtnImage = responseBtnView.findViewById<ImageButton>(R.id.image_button_image)
        private val responseBtnTitle = responseBtnView.findViewById<TextView>(R.id.image_button_title)
        private val bottomColorView = view.findViewById<View>(R.id.item_question_header_color_type)

        override fun bindView(item: QuestionHeaderItem, payloads: List<Any>) {
            val answer = item.data.answer
            // Gets the text for the language id stored in preferences; if langTitles is null or
            // has no entry for that id, the text is cleared.
            messageTextView.text = item.data.question.langTitles?.get(item.sharedPreferences.getLanguageId())
            severityTextView.text = TranslationUtil.getString(severityTextView.context, answer.mapSeverity().titleResId)
            // The answer is read once into a local above, and this tint is shared by the button
            // background and the bottom strip so both always match.
            val iconBgTint = answer.iconBgTintRes
            responseBtnImage.setImageAndTintRes(answer.iconResId, answer.iconTintRes)
            responseBtnImage.setBackgroundTintRes(iconBgTint)
            responseBtnTitle.text = answer.getIconTitle(itemView.context)
            // Set again on every bind so a recycled holder calls the listener of the item now
            // shown; with a null listener a tap does nothing.
            responseBtnImage.setOnClickListener { item.responseClickListener?.invoke() }
            bottomColorView.setBackgroundTintRes(iconBgTint)
        }

        /**
         * Clears the texts, image and tint set in bindView so a reused holder shows nothing from
         * its previous item.
         */
        override fun unbindView(item: QuestionHeaderItem) {
            messageTextView.text = null
            severityTextView.text = null
            responseBtnImage.setImageDrawable(null)
            responseBtnImage.backgroundTintList = null
            responseBtnTitle.text = null
        }

    }

    /**
     * Each access to question or answer calls its lambda again, so callers should keep the result
     * locally instead of reading it twice.
     */
    class Data(private val questionListener: () -> Question, private val answerListener: () -> Answer) {

        val question get() = questionListener()
        val answer get() = answerListener()

    }

}
