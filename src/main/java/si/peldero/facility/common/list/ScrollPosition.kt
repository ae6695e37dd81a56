/*
 * An immutable pair of adapter position and pixel offset, parcelable so that list scroll state can
 * be saved and restored.
 */
package si.peldero.facility.common.list

import android.os.Parcel
import android.os.Parcelable

data class ScrollPosition(val position: Int, val offset: Int) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(position)
        parcel.writeInt(offset)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ScrollPosition> {
        override fun createFromParcel(parcel: Parcel): ScrollPosition {
            // Reads in write order, position then offset; changing only one side swaps the fields.
            return ScrollPosition(parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<ScrollPosition?> {
            return arrayOfNulls(size)
        }
    }
}
