/*
 * Binds the add-comment row of a FastAdapter list. bindView enables or disables the entry and the
 * button together from addCommentEnabled, and points the button at onAddClicked. onAddClicked
 * passes non-blank text to the item's callback after hiding the keyboard and clearing the field;
 * otherwise it shows a toast. unbindView drops the hint and the click listener, so a recycled
 * holder keeps no link to the previous item.
 */
package si.peldero.facility.lofo.details.items

import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.util.hideKeyboard

/**
 * The input row under the comments: the entered text goes to onAddCommentClicked, blank text is
 * not sent.
 */
class LofoCommentAddItem(
    private val addCommentEnabled: Boolean,
    private val onAddCommentClicked: (commentText: String) -> Unit
) : AbstractItem<LofoCommentAddItem.ViewHolder>() {

    override val layoutRes: Int
        get() = R.layout.item_lofo_comment_add

    override val type: Int
        get() = R.id.item_lofo_comment_add

    override fun getViewHolder(v: View) = ViewHolder(v)

    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoCommentAddItem>(view) {
        private val commentEntry: AppCompatEditText = view.findViewById(R.id.comment_entry)
        private val addCommentButton: View = view.findViewById(R.id.btn_add_comment)

        override fun bindView(item: LofoCommentAddItem, payloads: List<Any>) {
            commentEntry.hint = TranslationUtil.getString(itemView.context, R.string.add_comment)
            commentEntry.isEnabled = item.addCommentEnabled
            addCommentButton.isEnabled = item.addCommentEnabled
            // The listener captures the item bound now, so a recycled holder always calls the
            // callback of the item it currently shows.
            addCommentButton.setOnClickListener { onAddClicked(item) }
        }

        override fun unbindView(item: LofoCommentAddItem) {
            commentEntry.hint = null
            addCommentButton.setOnClickListener(null)
        }

        private fun onAddClicked(item: LofoCommentAddItem) {
            val comment = commentEntry.text?.toString()
            if (!comment.isNullOrBlank()) {
                commentEntry.hideKeyboard()
                // The field is cleared before the callback runs, but the local string still holds
                // the text. The text is not trimmed, so "  ok " is sent with its spaces.
                commentEntry.text?.clear()
                item.onAddCommentClicked(comment)
            } else {
                Toast.makeText(itemView.context, TranslationUtil.getString(itemView.context, R.string.enter_comment), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
