/*
 * Binds the comment-entry row, made of an edit text and an add button that are both enabled from
 * the item's addCommentEnabled. The keyboard done action and the button both go through
 * onAddCommentClicked. That method hands non-blank text to onAddNewCommentListener after clearing
 * the field, or shows a toast with enterCommentText. When adding is disabled, tapping the row
 * shows a not-synced message instead.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setActionDoneListener
import si.peldero.facility.util.showDocumentNotSyncedMessage

internal class AssignmentDetailedCommentAddNewViewHolder(
  view: View,
  private val enterCommentText: String,
  private val onAddNewCommentListener: (String) -> Unit
): FlexListAdapter.ViewHolder<AssignmentDetailedCommentAddNewItem>(view) {

  private val commentEntry: AppCompatEditText = view.findViewById(R.id.comment_entry)

  private val addCommentButton: View = view.findViewById(R.id.btn_add_comment)

  override fun onBind(position: Int, item: AssignmentDetailedCommentAddNewItem, payloads: List<Any>) {
    commentEntry.hint = item.hintText
    commentEntry.isEnabled = item.addCommentEnabled
    commentEntry.setActionDoneListener {
      onAddCommentClicked(context)
    }

    with(addCommentButton) {
      isEnabled = item.addCommentEnabled
      setOnClickListener {
        onAddCommentClicked(context)
      }
    }

    // The row listener is set on every bind because a recycled holder may still carry the
    // disabled-state listener from an earlier item.
    if (item.addCommentEnabled) {
      itemView.setOnClickListener(null)
    } else {
      itemView.setOnClickListener {
        commentEntry.showDocumentNotSyncedMessage()
      }
    }
  }

  /**
   * Clears the hint and the click listeners when the holder is released.
   */
  override fun onDestroy() {
    commentEntry.hint = null
    addCommentButton.setOnClickListener(null)
    itemView.setOnClickListener(null)
  }

  private fun onAddCommentClicked(context: Context) {
    // The text is nullable, and isNullOrBlank treats null, empty and whitespace-only input such as
    // "  " alike as nothing entered.
    val comment = commentEntry.text?.toString()
    if (!comment.isNullOrBlank()) {
      commentEntry.hideKeyboard()
      // The comment string was already taken from the field, so clearing the field here does not
      // change what the listener receives.
      commentEntry.text?.clear()
      onAddNewCommentListener(comment)
    } else {
      Toast.makeText(context, enterCommentText, Toast.LENGTH_SHORT).show()
    }
  }
}
