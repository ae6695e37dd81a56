/*
 * Binds the header card of the detailed assignment screen from one AssignmentDetailedHeaderItem.
 * Most optional fields follow one pattern: a showIf lambda assigns the text only when the value is
 * non-null and returns whether it did. The space area shows exactly one of two things: a nested
 * SpaceViewHolder bound from spaceDataItem, or plain custom-space text, or neither when both are
 * null. onDestroy releases the nested holder and clears the custom space text.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.spaces.adapter.SpaceViewHolder
import si.peldero.facility.util.showIf

class AssignmentDetailedHeaderViewHolder(view: View) :
    FlexListAdapter.ViewHolder<AssignmentDetailedHeaderItem>(view) {

    private val assignmentId: TextView = view.findViewById(R.id.assignment_id)
    private val syncState: TextView = view.findViewById(R.id.assignment_sync_state)
    /**
     * The nested holder wraps the included space card view; this holder calls its onBind and
     * onDestroy itself.
     */
    private val spaceViewHolder: SpaceViewHolder = SpaceViewHolder(view.findViewById(R.id.spaces_item_card))
    private val customSpace: TextView = view.findViewById(R.id.custom_space)
    private val assignmentPriority: TextView = view.findViewById(R.id.priority)
    private val reportedByGuestImage: ImageView = view.findViewById(R.id.reported_by_guest_image)
    private val consumptionImage: ImageView = view.findViewById(R.id.consumption_image)
    private val attachmentImage: ImageView = view.findViewById(R.id.attachment_image)
    private val repeatingImage: ImageView = view.findViewById(R.id.repeating_image)
    private val outsourceImage: ImageView = view.findViewById(R.id.outsource_image)
    private val dueDate: TextView = view.findViewById(R.id.due_date)
    private val remainingTime: TextView = view.findViewById(R.id.remaining_time)
    private val submittedBy: TextView = view.findViewById(R.id.submitted_by)
    private val assignedTo: TextView = view.findViewById(R.id.assigned_to)
    private val repeatingType: TextView = view.findViewById(R.id.repeating_type)
    private val repeatingEndType: TextView = view.findViewById(R.id.repeating_end_type)
    private val outsourceTitle: TextView = view.findViewById(R.id.outsource_title)
    private val outsourceTitleImage: ImageView = view.findViewById(R.id.outsource_title_image)

    override fun onBind(position: Int, item: AssignmentDetailedHeaderItem, payloads: List<Any>) {

        assignmentId.showIf {
            item.assignmentIdText?.let {
                assignmentId.text = it
                true
            } ?: false
        }

        syncState.showIf {
            item.syncStateText?.let {
                syncState.text = it
                true
            } ?: false
        }

        val spaceDataItem = item.spaceDataItem
        val customSpaceText = item.customSpaceText

        // spaceDataItem takes priority over customSpaceText, so with both set only the space card
        // shows. Each branch sets the visibility of both views because the holder is reused. For
        // example, a row first bound with a space card must hide that card when it is rebound with
        // only custom text.
        if (spaceDataItem != null) {
            customSpace.isVisible = false
            spaceViewHolder.onBind(position, spaceDataItem, payloads)
            spaceViewHolder.itemView.isVisible = true
        } else if (customSpaceText != null) {
            spaceViewHolder.itemView.isVisible = false
            customSpace.text = customSpaceText
            customSpace.isVisible = true
        } else {
            spaceViewHolder.itemView.isVisible = false
            customSpace.isVisible = false
        }

        // Priority is set on every bind without toggling visibility. The text colour and
        // background tint come precomputed from the item.
        assignmentPriority.text = item.priorityText
        assignmentPriority.setTextColor(item.priorityTextColor)
        assignmentPriority.backgroundTintList = item.priorityBgTint

        reportedByGuestImage.showIf { item.reportedByGuestIconVisible }

        // A resource id of 0 is treated like null: no image is set and the lambda returns false.
        consumptionImage.showIf {
            val consumptionIconResId = item.consumptionIconResId
            if (consumptionIconResId != null && consumptionIconResId != 0) {
                consumptionImage.setImageResource(consumptionIconResId)
                true
            } else {
                false
            }
        }

        attachmentImage.showIf { item.attachmentIconVisible }
        repeatingImage.showIf { item.repeatingIconVisible }
        outsourceImage.showIf { item.outsourceIconVisible }

        dueDate.showIf {
            item.dueText?.let {
                dueDate.text = it
                true
            } ?: false
        }

        remainingTime.showIf {
            item.remainingTimeText?.let {
                remainingTime.text = it
                true
            } ?: false
        }

        // submittedByText is assigned unconditionally, unlike the other optional texts, so this
        // view's visibility is never changed here.
        submittedBy.text = item.submittedByText

        assignedTo.showIf {
            item.assignedToText?.let {
                assignedTo.text = it
                true
            } ?: false
        }

        repeatingType.showIf {
            item.repeatingTypeText?.let {
                repeatingType.text = it
                true
            } ?: false
        }

        repeatingEndType.showIf {
            item.repeatingEndTypeText?.let {
                repeatingEndType.text = it
                true
            } ?: false
        }

        outsourceTitle.showIf {
            item.outsourceText?.let {
                outsourceTitle.text = it
                true
            } ?: false
        }

        // This must run after the outsourceTitle block, because it reads that view's visibility.
        // The title image therefore follows the outcome of the null check just above.
        outsourceTitleImage.showIf { outsourceTitle.isVisible }
    }

    /**
     * Only the customSpace text is cleared here; the other text views and images keep their last
     * values until the next onBind.
     */
    override fun onDestroy() {
        spaceViewHolder.onDestroy()

        customSpace.text = null
    }
}
