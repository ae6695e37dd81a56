/*
 * Binds a comment item to its row views. Each text view receives its text and is shown only when
 * that text is non-null, and the seen marker follows isSeen. onDestroy empties the texts when the
 * holder is released.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.showIf

class AssignmentDetailedCommentViewHolder(view: View) : FlexListAdapter.ViewHolder<AssignmentDetailedCommentItem>(view) {

    private val primaryText: TextView = view.findViewById(R.id.text_comment_content)
    private val secondaryText: TextView = view.findViewById(R.id.text_comment_content_translation)
    private val authorText: TextView = view.findViewById(R.id.text_comment_author)
    private val seenIndicator: View = view.findViewById(R.id.text_comment_seen_indicator)

    override fun onBind(position: Int, item: AssignmentDetailedCommentItem, payloads: List<Any>) {
        // The lambda assigns the text as a side effect and yields true only for non-null text, so
        // an empty string still counts as present.
        primaryText.showIf {
            item.primaryCommentText?.also {
                primaryText.text = it
            } != null
        }
        secondaryText.showIf {
            item.secondaryCommentText?.also {
                secondaryText.text = it
            } != null
        }
        authorText.showIf {
            item.createdByText?.also {
                authorText.text = it
            } != null
        }
        seenIndicator.showIf { item.isSeen }
    }

    override fun onDestroy() {
        // Only the texts are cleared; visibility is left as it is and the next onBind recomputes
        // it.
        primaryText.text = null
        secondaryText.text = null
        authorText.text = null
    }

}
