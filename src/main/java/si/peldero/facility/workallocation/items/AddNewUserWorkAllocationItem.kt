/*
 * Parent row that only inflates a fixed layout; its holder binds and unbinds nothing.
 */
package si.peldero.facility.workallocation.items

import android.view.View

import com.mikepenz.fastadapter.FastAdapter

import si.peldero.facility.R

class AddNewUserWorkAllocationItem(l: Long) : AbstractParentItem(AbstractHolder(l)) {
    init {
        // The identifier must be set here because the parent base does not copy it from the
        // holder.
        identifier = l
    }

    /**
     * The view type reuses a layout resource id, which keeps it distinct from the other item
     * types.
     */
    override val type: Int get() = R.id.add_user_work_allocation_item_layout

    override val layoutRes: Int get() = R.layout.add_user_work_allocation_item_layout

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<AddNewUserWorkAllocationItem>(view) {
        override fun bindView(item: AddNewUserWorkAllocationItem, payloads: List<Any>) {
        }

        override fun unbindView(item: AddNewUserWorkAllocationItem) {
        }

    }
}
