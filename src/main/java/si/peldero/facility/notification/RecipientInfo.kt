/*
 * Gson model of one notification recipient. The FIELD_* constants hold its JSON keys, so other
 * code can refer to the same names.
 */
package si.peldero.facility.notification

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Defaults are -1 for id, 0 for idUser and empty strings for the ring and modal types. Only
 * modalType can be reassigned.
 */
data class RecipientInfo(
    @Expose
    @SerializedName(FIELD_ID)
    val id: Long =-1,

    @Expose
    @SerializedName(FIELD_ID_USER)
    val idUser: Long =0,

    @Expose
    @SerializedName(FIELD_RING_TYPE)
    val ringType: String="",

    @Expose
    @SerializedName(FIELD_MODAL_TYPE)
    var modalType:String=""
) {
    companion object {
        const val FIELD_ID = "id"
        const val FIELD_ID_USER = "id_user"
        const val FIELD_RING_TYPE = "ring_type"
        const val FIELD_MODAL_TYPE = "modal_type"
    }
}
