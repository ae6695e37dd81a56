/*
 * Renders one space as a child row under a user row and lets it be toggled as selected for
 * allocation. bindView draws the space through setSpace in workday or turndown mode, depending on
 * cleanupType, and picks the selection border the same way. A click flips isSelectedForAllocation,
 * reports the parent user's id and the space to the listener, and updates the border. The flag
 * lives on the item, so a rebound row restores its border from it.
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

class WorkAllocationUserSpaceItem(
    var space: Space,
    var isSelectedForAllocation: Boolean,
    private val cleanupType: SpacesType,
    private val languageId: String,
    val onSpaceItemClicked: OnAllocationWorkSpaceClicked?,

    identifier: Long
) : AbstractChildItem(
    AbstractHolder(
        identifier
    )
) {

    override val layoutRes: Int
        get() = R.layout.work_allocation_user_space_item

    // View type id of this item
    override val type: Int
        get() = 2131362041

    override fun getViewHolder(v: View) = WorkdayViewHolder(v)

    class WorkdayViewHolder(view: View) :
        FastAdapter.ViewHolder<WorkAllocationUserSpaceItem>(view) {

        private val spaceLayout: SpaceView = view.findViewById(R.id.spaces_item_layout)





        override fun bindView(item: WorkAllocationUserSpaceItem, payloads: List<Any>) {

            val clickListener = item.onSpaceItemClicked

            spaceLayout.setSpace(item.space, item.languageId,
                if (item.cleanupType == SpacesType.Workday) SpaceViewType.ALLOCATION_WORKDAY else SpaceViewType.ALLOCATION_TURN_DOWN
            )

            val context = itemView.context
            // The border depends only on cleanupType: Workday uses border_selected_space, and
            // every other type uses the turndown border.
            val color = if (item.cleanupType == SpacesType.Workday) ContextCompat.getDrawable(context, R.drawable.border_selected_space)
            else ContextCompat.getDrawable(context, R.drawable.border_selected_space_turndown)



            spaceLayout.setOnClickListener {

                item.isSelectedForAllocation = !item.isSelectedForAllocation

                // The parent is cast to WorkAllocationUserItem, so the cast fails unless this
                // child sits under a user row. A null listener is skipped, but the flag and the
                // border still toggle.
                clickListener?.onMaidsSpaceClickListener((item.parent as WorkAllocationUserItem).user.id, item.space)

                if(item.isSelectedForAllocation) spaceLayout.foreground = color
                else spaceLayout.foreground = null
            }



            // Restores the border from the item's flag on every bind, because the view may have
            // been recycled from another item.
            if(item.isSelectedForAllocation){
                spaceLayout.foreground = color
            } else spaceLayout.foreground = null
        }

        override fun unbindView(item: WorkAllocationUserSpaceItem) {}


    }
}
