/*
 * Converts list items to SpaceWrapper values and back for saving and restoring selection. Plain
 * selectable items are stored by id and title and matched by id. Custom items are stored by title
 * with their selected flag and matched by title. Custom items are saved even when unselected, but
 * those unselected entries are left out of change detection and out of the changed items reported.
 */
package si.peldero.facility.common.list.selectable.impl.space

import si.peldero.common.models.SpaceWrapper
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.saved_state.SavedStateHandler
import si.peldero.facility.common.list.selectable.impl.CommonSelectableDataItem
import si.peldero.facility.common.list.selectable.impl.CustomSelectableDataItem

class SelectedSpacesStateHandler : SavedStateHandler<FlexListAdapter.DataItem, SpaceWrapper>() {
    override val transformer: (FlexListAdapter.DataItem) -> SpaceWrapper? = {
        when (it) {
            is CommonSelectableDataItem -> SpaceWrapper.Normal(it.id, it.title)
            is CustomSelectableDataItem -> SpaceWrapper.Custom(
                it.title,
                it.isSelected
            )
            else -> null
        }
    }

    override val matcher: (SpaceWrapper, FlexListAdapter.DataItem) -> Boolean = { local, new ->
        when (local) {
            is SpaceWrapper.Normal -> {
                new is CommonSelectableDataItem && local.id == new.id
            }
            is SpaceWrapper.Custom -> new is CustomSelectableDataItem && local.title == new.title
        }
    }

    override val savedStateKey: String = "flex_saved_selected_spaces_state"

    override fun dataItemPredicate(dataItem: FlexListAdapter.DataItem): Boolean =
        dataItem.isSelected || dataItem is CustomSelectableDataItem

    override fun restoreDataItemState(
        dataItem: FlexListAdapter.DataItem,
        wrapper: SpaceWrapper?
    ) {
        // Any Normal wrapper restores the item as selected, and a Custom wrapper restores its own
        // flag. A null wrapper clears the selection.
        dataItem.isSelected =
            (wrapper is SpaceWrapper.Normal) ||
                    (wrapper is SpaceWrapper.Custom && wrapper.isSelected)
    }

    override suspend fun hasState(item: FlexListAdapter.DataItem, wrapper: SpaceWrapper?): Boolean =
        if (item is CustomSelectableDataItem) {
            // A custom item holds its state only if the wrapper is Custom and the selected flags
            // agree. Other items fall back to the base check.
            wrapper is SpaceWrapper.Custom && item.isSelected == wrapper.isSelected
        } else super.hasState(item, wrapper)


    /**
     * Unselected custom entries are dropped before comparing, so they do not count as a change by
     * themselves.
     */
    override fun hasChanges(): Boolean = initialStateItems != savedStateItems
        .filterValues {
            !(it is SpaceWrapper.Custom && !it.isSelected)
        }

    override val changedItems: ArrayList<SpaceWrapper> get() =
        ArrayList(
            super.changedItems.filterNot {
                it is SpaceWrapper.Custom && !it.isSelected
            }
        )
}
