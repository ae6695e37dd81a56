/*
 * Binds a header item's title into its text view and clears the text in onDestroy, so a reused
 * view shows no stale title.
 */
package si.peldero.facility.tasks.group

import android.view.View
import android.widget.TextView

import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class AssignmentGroupNameViewHolder(view: View) : FlexListAdapter.ViewHolder<AssignmentGroupNameDataItem>(view) {

    private val title: TextView = view.findViewById(R.id.space_group_name_title)

    override fun onBind(position: Int, item: AssignmentGroupNameDataItem, payloads: List<Any>) {
        title.text = item.title
    }

    override fun onDestroy() {
        title.text = null
    }
}
