/*
 * Binds an AssignmentDetailedSubAssignmentItem to a row view and routes taps back through two
 * callbacks. The message and assignee lines get text only when the item has it, and the status
 * icon reflects the item's enabled state. Tapping the row reports the document id and assignment
 * type, while tapping the status holder reports only the id. onDestroy clears the texts, the image
 * and the row listener.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import si.peldero.common.models.AssignmentType
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.outlineOval
import si.peldero.facility.util.showIf

class AssignmentDetailedSubAssignmentViewHolder(
    view: View,
    private val onClickListener: (String, AssignmentType) -> Unit,
    private val onStateClickListener: (String) -> Unit
) : FlexListAdapter.ViewHolder<AssignmentDetailedSubAssignmentItem>(view) {

    private val message: TextView = view.findViewById(R.id.message)
    private val assignedTo: TextView = view.findViewById(R.id.responsible)
    private val submittedBy: TextView = view.findViewById(R.id.submited_by)

    private val statusImageHolder: View = view.findViewById(R.id.assignment_status_image_holder)
    private val statusImageView: ImageView = view.findViewById(R.id.assignment_status_image)

    override fun onBind(position: Int, item: AssignmentDetailedSubAssignmentItem, payloads: List<Any>) {

        // The lambda sets the text only when it is present and returns whether it was, and showIf
        // uses that result. A null value leaves the previous text in the view.
        message.showIf {
            item.assignmentText?.let {
                message.text = it
                true
            } ?: false
        }

        assignedTo.showIf {
            item.assignedToText?.let {
                assignedTo.text = it
                true
            } ?: false
        }

        // Assigned unconditionally, so a null submittedByText empties this view.
        submittedBy.text = item.submittedByText

        statusImageView.setImageResource(item.stateIconResId)
        statusImageView.isEnabled = item.stateEnabled

        // Both the holder and the image take the same enabled flag, so their look stays in step
        // with the state.
        statusImageHolder.isEnabled = item.stateEnabled
        statusImageHolder.outlineOval()

        // Listeners are reassigned on every bind so that each one captures the item currently
        // bound.
        statusImageHolder.setOnClickListener {
            onStateClickListener(item.assignmentDocumentReferenceId)
        }

        itemView.setOnClickListener {
            onClickListener(item.assignmentDocumentReferenceId, item.assignmentType)
        }
    }

    override fun onDestroy() {

        message.text = null
        assignedTo.text = null
        submittedBy.text = null

        statusImageView.setImageDrawable(null)

        // Only the row listener is removed here; the status holder keeps its listener.
        itemView.setOnClickListener(null)
    }
}
