/*
 * Dialog adapter that gives position 0 its own view type 1 and returns the big item layout when
 * getLayoutRes is asked for 1. Every other case falls back to BaseDialogAdapter.
 */
package si.peldero.facility.spaces

import si.peldero.facility.R
import si.peldero.facility.common.dialog.base.BaseDialogAdapter
import si.peldero.facility.common.dialog.base.BaseDialogDataItem

class PreSpaceAdapter(
    onItemClickListener: (BaseDialogDataItem) -> Unit
) : BaseDialogAdapter(onItemClickListener) {

    // The first item is shown with the big layout (view type 1)
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 1 else super.getItemViewType(position)
    }

    override fun getLayoutRes(position: Int): Int {
        return when (position) {
            1 -> R.layout.base_dialog_big_item
            else -> super.getLayoutRes(position)
        }
    }

    companion object
}
