/*
 * Keeps the selection of list items across saved state, storing an id and title for each selected
 * item. The caller supplies the transformer and the matcher, and this class fixes the bundle key
 * and how selection is read and restored.
 */
package si.peldero.facility.common.list.saved_state

import android.os.Parcel
import android.os.Parcelable

import si.peldero.facility.common.list.FlexListAdapter.DataItem

class SelectedStateHandler<D : DataItem>(
    override val transformer: (D) -> SelectedStateHandler.SavedState?,
    override val matcher: (SelectedStateHandler.SavedState, D) -> Boolean,
) : SavedStateHandler<D, SelectedStateHandler.SavedState>() {
    override val savedStateKey: String = "flex_saved_selected_state"

    override fun dataItemPredicate(dataItem: D): Boolean {
        // Only items that are currently selected pass this predicate.
        return dataItem.isSelected
    }

    override fun restoreDataItemState(dataItem: D, state: SavedState?) {
        // Any non-null state selects the item and null clears the selection, so an item without a
        // match ends up deselected.
        dataItem.isSelected = state != null
    }

    data class SavedState(val id: Long, val title: String) : Parcelable {
        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
            parcel.writeString(title)
        }
        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                // The title was written with writeString from a non-null String after the id, so
                // it is read back in that same order and asserted non-null.
                return SavedState(parcel.readLong(), parcel.readString()!!)
            }
            override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
        }
    }

}
