/*
 * Per-recipient record in Firestore, holding an id, the time the item was seen and the
 * notification ring and modal types, all nullable.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

data class RecipientInfo(
    @get:PropertyName(FIELD_ID) @set:PropertyName(FIELD_ID)
    var id: String? = null,

    @get:PropertyName(FIELD_SEEN) @set:PropertyName(FIELD_SEEN)
    var seen: Timestamp? = null,

    @get:PropertyName(FIELD_RING_TYPE) @set:PropertyName(FIELD_RING_TYPE)
    var ringType: String? = null,

    @get:PropertyName(FIELD_MODAL_TYPE) @set:PropertyName(FIELD_MODAL_TYPE)
    var modalType: String? = null,
) {

    /**
     * Every field uses a soft cast, so a missing or mistyped entry becomes null instead of
     * throwing.
     */
    constructor(map: Map<String, Any>) : this(
        map[FIELD_ID] as? String,
        map[FIELD_SEEN] as? Timestamp,
        map[FIELD_RING_TYPE] as? String,
        map[FIELD_MODAL_TYPE] as? String,
    )

    companion object {
        const val FIELD_ID = "id"
        const val FIELD_SEEN = "seen"
        const val FIELD_RING_TYPE = "notification_ring_type"
        const val FIELD_MODAL_TYPE = "notification_modal_type"
    }
}
