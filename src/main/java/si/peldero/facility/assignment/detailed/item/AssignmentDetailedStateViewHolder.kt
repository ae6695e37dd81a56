/*
 * Binds a state row by showing the item's text and icon and setting the row's enabled state.
 * Tapping either the image holder or the whole row calls the same callback with the item's
 * documentReferenceId. onDestroy resets the text, the image, the outline settings and both
 * listeners.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.outlineOval

class AssignmentDetailedStateViewHolder(
    view: View,
    private val onItemStateClickListener: (assignmentId: String) -> Unit
) : FlexListAdapter.ViewHolder<AssignmentDetailedStateItem>(view) {
    private val status: TextView = view.findViewById(R.id.assignment_status_text)
    private val statusImageHolder: View = view.findViewById(R.id.assignment_status_image_holder)
    private val statusImage: ImageView = view.findViewById(R.id.assignment_status_image)

    override fun onBind(position: Int, item: AssignmentDetailedStateItem, payloads: List<Any>) {
        status.text = item.stateText
        statusImage.setImageResource(item.stateIconResId)

        // The row's enabled state follows item.stateEnabled, and the click listeners below are set
        // whether it is true or false.
        itemView.isEnabled = item.stateEnabled

        statusImageHolder.outlineOval()

        // The listeners are set again on every bind so they capture the id of the item being
        // bound, not one from an earlier binding.
        statusImageHolder.setOnClickListener {
            onItemStateClickListener.invoke(item.documentReferenceId)
        }

        itemView.setOnClickListener {
            onItemStateClickListener.invoke(item.documentReferenceId)
        }
    }

    /**
     * This sets the outline provider to null, turns clipping off and removes both listeners, so
     * the holder keeps no callback tied to its last item.
     */
    override fun onDestroy() {
        status.text = null
        statusImage.setImageDrawable(null)

        statusImageHolder.outlineProvider = null
        statusImageHolder.clipToOutline = false

        statusImageHolder.setOnClickListener(null)
        itemView.setOnClickListener(null)
    }
}
