/*
 * Shows the parent-only option as a switch, and a tap on the row toggles it and reports the row's
 * identifier and new checked state.
 */
package si.peldero.facility.tasks.group

import android.view.View

import androidx.appcompat.widget.SwitchCompat

import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class AssignmentShowOnlyParentViewHolder(
    view: View,
    private val onItemClickListener: (Long, Boolean) -> Unit,
) : FlexListAdapter.ViewHolder<AssignmentShowOnlyParentDataItem>(view) {

    private val switch: SwitchCompat = view.findViewById(R.id.assignment_group_only_parent_switch)

    override fun onBind(position: Int, item: AssignmentShowOnlyParentDataItem, payloads: List<Any>) {
        switch.text = item.title
        // The checked state is set only when it differs, so a rebind leaves an unchanged switch
        // alone.
        if (switch.isChecked != item.isSelected)
            switch.isChecked = item.isSelected
        itemView.setOnClickListener {
            // Toggling first means the callback gets the new value, so a switch that was off
            // reports true.
            switch.toggle()
            onItemClickListener(item.identifier, switch.isChecked)
        }
    }

    override fun onDestroy() {
        switch.text = null
        itemView.setOnClickListener(null)
    }
}
