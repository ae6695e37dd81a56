/*
 * Binds a message item to three text views. Each view's text is set only when its field is
 * non-null, and that result is passed to showIf. onDestroy clears all three texts, so a reused
 * view does not keep text from an earlier item.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.showIf

class AssignmentDetailedMessageViewHolder(view: View) : FlexListAdapter.ViewHolder<AssignmentDetailedMessageItem>(view) {

    private val primaryMessage = view.findViewById<TextView>(R.id.primary_message)
    private val secondaryMessage = view.findViewById<TextView>(R.id.secondary_message)
    private val messageCode = view.findViewById<TextView>(R.id.assignment_code)

    override fun onBind(position: Int, item: AssignmentDetailedMessageItem, payloads: List<Any>) {
        // The block sets the text and returns true when the field has a value, or returns false
        // when it is null. The visibility decision and the text update therefore come from the
        // same check.
        primaryMessage.showIf {
            item.primaryMessageText?.let {
                primaryMessage.text = it
                true
            } ?: false
        }
        secondaryMessage.showIf {
            item.secondaryMessageText?.let {
                secondaryMessage.text = it
                true
            } ?: false
        }
        messageCode.showIf {
            item.codeText?.let {
                messageCode.text = it
                true
            } ?: false
        }
    }

    override fun onDestroy() {
        primaryMessage.text = null
        secondaryMessage.text = null
        messageCode.text = null
    }
}
