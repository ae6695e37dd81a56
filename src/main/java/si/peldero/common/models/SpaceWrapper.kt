/*
 * Parcelable wrapper for a space shown by name: Normal carries a space id, Custom only a title and
 * selection flag.
 */
package si.peldero.common.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

sealed class SpaceWrapper(val name: String) : Parcelable {

    @Parcelize
    data class Normal(val id: Long, val title: String) : SpaceWrapper(title)

    @Parcelize
    data class Custom(val title: String, val isSelected : Boolean = false) : SpaceWrapper(title)


}
