/*
 * Lists CommonSelectableDataItem rows with a SelectExtension and a selection state handler. Each
 * row is bound through CommonSelectableViewHolder, which receives the click callback. At
 * construction the adapter registers the handler, and initDataItems passes savedInstanceState to
 * initItems so that saved selection can be applied while items load.
 */
package si.peldero.facility.common.list.selectable.impl

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.annotation.LayoutRes

import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.extension.SelectExtension
import si.peldero.facility.common.list.saved_state.SavedStateHandler
import si.peldero.facility.common.list.saved_state.SelectedStateHandler

class CommonSelectableAdapter(
    private val onItemClickListener: (CommonSelectableDataItem) -> Unit,
) :
    FlexListAdapter<CommonSelectableDataItem, CommonSelectableViewHolder>() {

    override val filterPredicate: ((CommonSelectableDataItem) -> Boolean)? = null
    override val sortComparator: Comparator<CommonSelectableDataItem>? = null
    val selectExtension = SelectExtension<CommonSelectableDataItem>(this)

    /**
     * The state keeps id and title, but the matcher compares only id, so a restored selection
     * still finds its item when the title has changed.
     */
    val savedStateHandler =
        SelectedStateHandler<CommonSelectableDataItem>(
            transformer = {
                SelectedStateHandler.SavedState(it.id, it.title)
            },
            matcher = { savedState, item ->
                savedState.id == item.id
            }
        )

    init {
        // The handler's state type is cast to Parcelable to match what addSavedSateHandler
        // accepts, and this unchecked cast is not verified at runtime.
        addSavedSateHandler(savedStateHandler as SavedStateHandler<CommonSelectableDataItem, Parcelable>)
    }

    override fun getViewHolder(
        view: View,
        viewType: Int,
    ) = CommonSelectableViewHolder(view, onItemClickListener)

    fun initDataItems(
        savedInstanceState: Bundle?,
        dataList: () -> List<CommonSelectableDataItem>,
    ) {
        // dataList is only called from inside the block handed to initItems, which runs within
        // launchOnMain.
        launchOnMain {
            initItems(savedInstanceState) {
                dataList()
            }
        }
    }

    @LayoutRes override fun getLayoutRes(viewType: Int) = R.layout.common_selectable_item
}
