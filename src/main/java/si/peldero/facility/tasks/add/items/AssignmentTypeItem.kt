/*
 * Shows a task's assignment allocation type as one sortable row in a FastAdapter list. The type
 * can be changed after construction, survives state saving through a Bundle, and is shown as
 * translated text on each bind.
 */
package si.peldero.facility.tasks.add.items

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.common.models.AssignmentAllocationType
import si.peldero.common.models.InputType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem

class AssignmentTypeItem(
    inputType: InputType,
    var allocationType: AssignmentAllocationType
) : AbstractSortableItem<AssignmentTypeItem.ViewHolder>() {

    /**
     * The row's place in the list follows the order in which this input type is declared in its
     * enum, so reordering the enum moves the row.
     */
    override val sortOrder = inputType.ordinal
    override val savedInstanceStateKey = "add_task_assignment_type_item"

    override val type: Int
        get() = R.id.item_assignment_type
    override val layoutRes: Int
        get() = R.layout.item_assignment_type

    override fun getViewHolder(v: View) = ViewHolder(v)

    override fun onSaveInstanceState(outState: Bundle) {
        // The value is stored as a Serializable under a key local to this item;
        // onRestoreInstanceState reads back the same key.
        outState.putSerializable("allocation_type", allocationType)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        val allocationType = savedInstanceState.getSerializable("allocation_type")
        // The cast expects the Bundle to hold a value written by onSaveInstanceState.
        this.allocationType = allocationType as AssignmentAllocationType
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<AssignmentTypeItem>(view) {

        private val typeText = itemView.findViewById<TextView>(R.id.assignment_type)

        override fun unbindView(item: AssignmentTypeItem) {}

        override fun bindView(item: AssignmentTypeItem, payloads: List<Any>) {
            // The text is looked up from the type's title resource on each bind, so a changed
            // allocationType appears once the row is rebound.
            typeText.text = TranslationUtil.getString(typeText.context, item.allocationType.titleResId)
        }
    }
}
