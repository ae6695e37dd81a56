/*
 * Binds one AssignmentDataItem to a task list row by copying prepared text, colors, icon resources
 * and visibility flags onto views looked up once when the holder is created. onBind overwrites
 * these views on each call, and onDestroy clears the images, texts, tint, outline settings and
 * click listeners that binding set. Optional parts go through showIf with a lambda that fills the
 * view only when its flag or value is present, then returns that flag. Taps are forwarded to the
 * bound item.
 */
package si.peldero.facility.tasks.list

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.outlineOval
import si.peldero.facility.util.showIf

/**
 * The findViewById lookups run once per holder, and the same view references are reused for every
 * item bound later.
 */
class AssignmentViewHolder(view: View) : FlexListAdapter.ViewHolder<AssignmentDataItem>(view) {

    // Cached view references
    private val priorityColor: View = view.findViewById(R.id.priority_color)
    private val spaceName: TextView = view.findViewById(R.id.room_number)
    private val submittedBy: TextView = view.findViewById(R.id.submited_by)
    private val assignmentPriority: TextView = view.findViewById(R.id.assigment_priority)
    private val assignmentTitle: TextView = view.findViewById(R.id.assignment_title)

    private val taskTypeImage: ImageView = view.findViewById(R.id.task_type_image)
    private val progressType: TextView = view.findViewById(R.id.progress_status_text)

    private val outsourceImage: ImageView = view.findViewById(R.id.out_source_image)
    private val outsourceText: TextView = view.findViewById(R.id.outsource_text)

    private val assignmentId: TextView = view.findViewById(R.id.assignment_id)
    private val syncState: TextView = view.findViewById(R.id.sync_state)

    private val dueTimeHolder: Flow = view.findViewById(R.id.due_date_layout)
    private val dueTimePartOne: TextView = view.findViewById(R.id.due_date_part_one)
    private val dueTimePartTwo: TextView = view.findViewById(R.id.due_date_part_two)

    private val progressHolder: FrameLayout = view.findViewById(R.id.progress_status_holder)
    private val progressImage: ImageView = view.findViewById(R.id.progress_status_image)

    private val parentTaskImage: ImageView = view.findViewById(R.id.subtask_image)
    private val subTaskText: TextView = view.findViewById(R.id.subtask_text)

    // Right side icons
    private val repeatingImage: ImageView = view.findViewById(R.id.repeating_image)
    private val commentIcon: ImageView = view.findViewById(R.id.comments_image)
    private val attachmentImage: ImageView = view.findViewById(R.id.attachment_image)
    private val consumptionImage: ImageView = view.findViewById(R.id.consumption_image)
    private val reportedByGuestImage: ImageView = view.findViewById(R.id.reported_by_guest_image)
    private val guestInRoomImage: ImageView = view.findViewById(R.id.reported_guest_in_room_image)

    override fun onBind(position: Int, item: AssignmentDataItem, payloads: List<Any>) {
        // Top section
        assignmentId.showIf { item.assignmentIdText?.let { assignmentId.text = it; true } ?: false }
        syncState.showIf { item.syncFlagText?.let { syncState.text = it; true } ?: false }
        // The same priority tint colors both the side strip and the priority badge background, so
        // the two always match.
        priorityColor.backgroundTintList = item.priorityBgTint

        taskTypeImage.setImageResource( item.typeIconResId)
        assignmentTitle.text = item.assignmentText

        spaceName.text =item.spaceText

        assignmentPriority.text =item.priorityShortText
        assignmentPriority.setTextColor(item.priorityTextColor)
        assignmentPriority.backgroundTintList = item.priorityBgTint

        // Right icons

        repeatingImage.showIf { item.repeatingIconVisibility }
        attachmentImage.showIf { item.attachmentIconVisibility }
        reportedByGuestImage.showIf { item.reportedByGuestIconVisibility }
        guestInRoomImage.showIf { item.guestInRoomIconVisibility }
        commentIcon.showIf { item.commentIconVisibility }

        // Conditionally visible elements
        consumptionImage.showIf {
            // The icon resource is applied only when the flag is set, so a hidden consumption icon
            // keeps whatever drawable it had before.
            if (item.consumptionIconVisibility) {
                consumptionImage.setImageResource(item.consumptionIconResId)
            }
            item.consumptionIconVisibility
        }

        outsourceImage.showIf { item.outsourceVisibility }

        outsourceText.showIf {
            if (item.outsourceVisibility) {
                outsourceText.setText(item.outsourceText)
            }
            item.outsourceVisibility
        }


        // When due info is shown, both part views are made visible explicitly, not just the Flow.
        // dueTextColor applies only to the second part.
        dueTimeHolder.showIf {
            if (item.dueVisibility) {
                dueTimePartOne.text = item.duePrefix
                dueTimePartOne.visibility = View.VISIBLE
                dueTimePartTwo.text = item.dueText
                dueTimePartTwo.setTextColor(item.dueTextColor)
                dueTimePartTwo.visibility = View.VISIBLE
            }
            item.dueVisibility
        }

        submittedBy.text = item.submittedByText
        parentTaskImage.showIf { item.subAssignmentVisibility }
        subTaskText.showIf {
            if(item.subAssignmentVisibility) {
                subTaskText.text = item.subAssignmentText
            }
            item.subAssignmentVisibility
        }

        progressType.text = item.stateText
        progressImage.setImageResource( item.stateIconResId)
        // A disabled Android view does not deliver clicks, so stateEnabled decides whether the
        // listener below can fire.
        progressImage.isEnabled = item.stateEnabled

        progressHolder.outlineOval()

        // Both lambdas capture the item from this call, so a recycled row always invokes the
        // callbacks of the item it was most recently bound to.
        progressImage.setOnClickListener { item.invokeStateClickListener() }
        itemView.setOnClickListener { item.invokeClickListener() }
    }

    /**
     * Only the state listed here is reset; visibility states and texts such as assignmentTitle and
     * spaceName stay as the last bind left them.
     */
    override fun onDestroy() {
        // Null out dynamic references
        priorityColor.backgroundTintList = null
        taskTypeImage.setImageDrawable(null)
        consumptionImage.setImageDrawable(null)
        outsourceText.text = null
        dueTimePartOne.text = null
        dueTimePartTwo.text = null
        submittedBy.text = null
        subTaskText.text = null
        progressType.text = null
        progressImage.setImageDrawable(null)
        progressHolder.outlineProvider = null
        progressHolder.clipToOutline = false
        // Removing the listeners drops the lambdas, and with them the reference to the last bound
        // item.
        progressImage.setOnClickListener(null)
        itemView.setOnClickListener(null)
    }
}
