/*
 * Supplies the rows of the allocation dialog. Each BaseDialogDetailedDataItem is bound to a view
 * holder inflated from one fixed layout, and clicks go to the lambda passed at construction. The
 * filter and the comparator are null.
 */
package si.peldero.facility.tasks.add.details.allocation

import android.view.View

import kotlinx.coroutines.Job

import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.dialog.base.BaseDialogDetailedDataItem
import si.peldero.facility.common.list.FlexListAdapter

class AssignmentAllocationDialogAdapter(
    private val onItemClickListener: (BaseDialogDetailedDataItem) -> Unit
) : FlexListAdapter<BaseDialogDetailedDataItem, AssignmentAllocationDialogViewHolder>() {

    override val filterPredicate: ((BaseDialogDetailedDataItem) -> Boolean)? = null
    override val sortComparator: Comparator<BaseDialogDetailedDataItem>? = null
    override fun getViewHolder(view: View, viewType: Int): AssignmentAllocationDialogViewHolder =
        AssignmentAllocationDialogViewHolder(view, onItemClickListener)

    override fun getLayoutRes(viewType: Int): Int =
        R.layout.assignment_allocation_dialog_item

    /**
     * Runs the suspend block on the main thread and passes its list to initItems. The returned Job
     * lets the caller cancel a load still in progress.
     */
    fun initDialogItems(initBlock: suspend () -> List<BaseDialogDetailedDataItem>): Job =
        launchOnMain { initItems { initBlock() } }
}
