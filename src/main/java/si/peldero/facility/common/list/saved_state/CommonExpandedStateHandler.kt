/*
 * Defines an expanded-state handler for parent list items whose saved form is a single Long id.
 * The caller supplies both the item-to-state conversion and the rule that matches a restored state
 * back to an item.
 */
package si.peldero.facility.common.list.saved_state

import android.os.Parcel
import android.os.Parcelable

import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem

class CommonExpandedStateHandler<T : ParentDataItem<*>>(
    override val transformer: (T) -> CommonExpandedStateHandler.SavedState,
    override val matcher: (CommonExpandedStateHandler.SavedState, T) -> Boolean,
) : ExpandedStateHandler<T, CommonExpandedStateHandler.SavedState>() {
    data class SavedState(val id: Long) : Parcelable {
        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
        }
        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                // Reads the id back the same way writeToParcel wrote it.
                return SavedState(parcel.readLong())
            }
            override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
        }
    }
}
