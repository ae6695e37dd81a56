/*
 * Binds an AssignmentGroupByDataItem to a row that shows the option's icon and title. It copies
 * isSelected onto the holder, the image and the title so the layout can style the selected state.
 * A click reports the item identifier and GroupBy to the callback supplied by the owner, and
 * onDestroy undoes what onBind set.
 */
package si.peldero.facility.tasks.group

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.tasks.AssignmentsPresenter

class AssignmentGroupByViewHolder(view: View, private val onItemClickListener: (id: Long, groupBy: AssignmentsPresenter.GroupBy) -> Unit) : FlexListAdapter.ViewHolder<AssignmentGroupByDataItem>(view) {

    private val holder: View = view.findViewById(R.id.space_group_by_item_holder)
    private val image: ImageView = view.findViewById(R.id.space_group_by_item_image)
    private val title: TextView = view.findViewById(R.id.space_group_by_item_title)

    override fun onBind(position: Int, item: AssignmentGroupByDataItem, payloads: List<Any>) {
        title.text = item.title
        title.isSelected = item.isSelected

        image.setImageResource(item.groupBy.iconResId)
        image.isSelected = item.isSelected

        holder.isSelected = item.isSelected

        // The listener is set again on each bind and captures that bind's item, so a recycled view
        // reports the item it now shows.
        itemView.setOnClickListener { onItemClickListener(item.identifier, item.groupBy) }
    }

    /**
     * Clears the text, drawable and listener so the view keeps no reference to the last item or to
     * the click callback.
     */
    override fun onDestroy() {
        title.text = null
        image.setImageDrawable(null)
        itemView.setOnClickListener(null)
    }
}
