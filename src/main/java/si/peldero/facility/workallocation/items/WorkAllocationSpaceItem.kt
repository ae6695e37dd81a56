/*
 * Child row for one space, which the user taps to toggle its selection for allocation. The
 * selection flag lives on the item, so the holder reapplies the highlight on every bind. The click
 * listener flips the flag, notifies the optional callback with the space, then updates the
 * highlight. The cleanup type picks both the space view mode and the border drawable.
 */
package si.peldero.facility.workallocation.items

import android.view.View

import androidx.core.content.ContextCompat

import com.mikepenz.fastadapter.FastAdapter

import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.facility.R
import si.peldero.facility.ui.SpaceView
import si.peldero.facility.util.SpaceViewType
import si.peldero.facility.util.setSpace
import si.peldero.facility.workallocation.OnAllocationWorkSpaceClicked

class WorkAllocationSpaceItem(
    var space: Space,
    var isSelectedForAllocation: Boolean,
    private val cleanupType: SpacesType,
    private val languageId: String,
    val onSpaceItemClicked: OnAllocationWorkSpaceClicked?,
    l: Long) : AbstractChildItem(AbstractHolder(l)) {

    override val type: Int get() = R.id.work_allocation_space_item
    override val layoutRes: Int get() = R.layout.work_allocation_space_item
    override fun getViewHolder(v: View): WorkdayViewHolder = WorkdayViewHolder(v)


    class WorkdayViewHolder(view: View) : FastAdapter.ViewHolder<WorkAllocationSpaceItem>(view) {
        private val spaceLayout: SpaceView = view.findViewById(R.id.spaces_item_layout)

        override fun bindView(item: WorkAllocationSpaceItem, payloads: List<Any>) {
            val clickListener = item.onSpaceItemClicked
            spaceLayout.setSpace(
                item.space,
                item.languageId,
                if (item.cleanupType == SpacesType.Workday) SpaceViewType.ALLOCATION_WORKDAY else SpaceViewType.ALLOCATION_TURN_DOWN)

            val itemView = itemView
            val context = itemView.context

            // Workday spaces use one border drawable, and every other cleanup type uses the
            // turndown border.
            val selectedForegroundColor = if (item.cleanupType == SpacesType.Workday) {
                ContextCompat.getDrawable(context, R.drawable.border_selected_space)
            } else {
                ContextCompat.getDrawable(context, R.drawable.border_selected_space_turndown)
            }

            // The listener is replaced on each bind so that it captures the item now shown in this
            // recycled holder.
            this.spaceLayout.setOnClickListener {
                item.isSelectedForAllocation = !item.isSelectedForAllocation
                // The callback gets only the space, and the flag has already been flipped when it
                // runs.
                clickListener?.onUnassignedSpaceClickListener(item.space)
                if (item.isSelectedForAllocation) {
                    this@WorkdayViewHolder.spaceLayout.foreground = selectedForegroundColor
                } else {
                    this@WorkdayViewHolder.spaceLayout.foreground = null
                }
            }

            // Restores the highlight from the item's flag, because a recycled view may still show
            // another item's foreground.
            if (item.isSelectedForAllocation) {
                spaceLayout.foreground = selectedForegroundColor
            } else {
                spaceLayout.foreground = null
            }

        }

        override fun unbindView(item: WorkAllocationSpaceItem) {
        }
    }
}
