/*
 * Supplies a list adapter for dialog rows. Every row uses one shared layout and is bound by a
 * BaseDialogViewHolder, which passes row clicks to the listener given at construction. The items
 * are loaded later through initDialogItems.
 */
package si.peldero.facility.common.dialog.base

import android.view.View
import kotlinx.coroutines.Job
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import java.util.Comparator

open class BaseDialogAdapter(
    private val onItemClickListener: (BaseDialogDataItem) -> Unit
) : FlexListAdapter<BaseDialogDataItem, BaseDialogViewHolder>() {

    override val filterPredicate: ((BaseDialogDataItem) -> Boolean)? = null
    override val sortComparator: Comparator<BaseDialogDataItem>? = null

    override fun getLayoutRes(viewType: Int): Int = R.layout.base_dialog_item

    override fun getViewHolder(view: View, viewType: Int): BaseDialogViewHolder {
        return BaseDialogViewHolder(view, onItemClickListener)
    }

    /**
     * Returns the launched Job so the caller can cancel the load, for example when the dialog is
     * dismissed before the block finishes.
     */
    fun initDialogItems(initBlock: suspend () -> List<BaseDialogDataItem>): Job =
        launchOnMain {
            initItems(loader = initBlock)
        }
}
