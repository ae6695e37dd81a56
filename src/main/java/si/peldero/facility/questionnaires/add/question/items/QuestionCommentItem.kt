/*
 * Provides a sortable list row that edits an Answer's comment, with an optional speech button.
 * Binding loads the comment and then writes every edit back into the Answer while notifying
 * commentListener. The item keeps the text watcher and a keyboard closure, so a later bind or
 * unbind can detach them from the recycled view. The comment itself lives in the Answer, not in
 * the item's saved state.
 */
package si.peldero.facility.questionnaires.add.question.items

import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.addTextChangedListener

import com.mikepenz.fastadapter.FastAdapter

import si.peldero.common.models.Answer
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.questionnaires.add.question.QuestionnaireInputType
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setActionDoneListener
import si.peldero.facility.util.showIf
import si.peldero.facility.util.showKeyboard

class QuestionCommentItem(
    inputType: QuestionnaireInputType,
    private val data: Data,
    private val speechIconVisible: Boolean,
    private val speechIconListener: (() -> Unit)?,
    val commentListener: ((comment: String?) -> Unit)?
): AbstractSortableItem<QuestionCommentItem.ViewHolder>() {

    private var textWatcher: TextWatcher? = null
    private var editTextClosure: (() -> Unit)? = null

    /**
     * The row's position in the sorted list follows the declaration order of the input type.
     */
    override val sortOrder: Int = inputType.ordinal
    override val layoutRes: Int = R.layout.item_question_comment
    override val type: Int = R.id.item_question_comment
    /**
     * The null key and empty save/restore methods mean the item keeps no state of its own across
     * recreation.
     */
    override val savedInstanceStateKey: String? = null

    override fun getViewHolder(v: View) = ViewHolder(v)

    override fun onRestoreInstanceState(savedInstanceState: Bundle) { }
    override fun onSaveInstanceState(outState: Bundle) { }

    /**
     * This only works while the row is bound. Otherwise the closure is null and nothing happens.
     */
    fun focusAndShowKeyboard() {
        editTextClosure?.invoke()
    }

    class ViewHolder(view: View): FastAdapter.ViewHolder<QuestionCommentItem>(view) {

        private val messageEditText = view.findViewById<AppCompatEditText>(R.id.question_comment_edit_text)
        private val btnSpeech = view.findViewById<ImageButton>(R.id.btn_speech)

        override fun bindView(item: QuestionCommentItem, payloads: List<Any>) {
            // The old watcher is removed before setText so that loading the text does not fire it
            // and echo back into the Answer and commentListener.
            item.textWatcher?.also { messageEditText.removeTextChangedListener(it) }
            messageEditText.setText(item.data.answer.comment)
            item.textWatcher = messageEditText.addTextChangedListener(
                onTextChanged = { text, _, _, _ -> item.data.answer.comment = text?.toString() },
                afterTextChanged = { item.commentListener?.invoke(it?.toString()) }
            )
            // The Done action reports the current text again, then hides the keyboard and drops
            // focus.
            messageEditText.setActionDoneListener {
                item.commentListener?.invoke(messageEditText.text?.toString())
                messageEditText.hideKeyboard()
                messageEditText.clearFocus()
            }
            // The closure captures this holder's field, which ties focusAndShowKeyboard to
            // whichever view currently shows the item.
            item.editTextClosure = { messageEditText.showKeyboard() }
            btnSpeech.showIf { item.speechIconVisible }
            btnSpeech.setOnClickListener { item.speechIconListener?.invoke() }
        }

        override fun unbindView(item: QuestionCommentItem) {
            item.editTextClosure = null
            item.textWatcher?.also { messageEditText.removeTextChangedListener(it) }
            // The watcher is removed first, so clearing the recycled field does not wipe the
            // Answer's comment.
            messageEditText.setText(null)
        }
    }

    class Data(private val answerListener: () -> Answer) {
        /**
         * The Answer is fetched through the lambda on every access, so it is whatever the lambda
         * returns at that moment.
         */
        val answer get() = answerListener()
    }
}
