/*
 * Holds one billboard message stored in the Firestore collection named by COLLECTION, with each
 * property tied to its document field name through PropertyName annotations. An instance comes
 * from the defaults, from a raw field map through the secondary constructor, or by refilling an
 * existing object with parseData; both read the same keys with the same casts.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

data class BillboardMessage(
    @get:PropertyName(FIELD_MESSAGE) @set:PropertyName(FIELD_MESSAGE)
    var message: String = "",
    @get:PropertyName(FIELD_FACILITY) @set:PropertyName(FIELD_FACILITY)
    var facilityId: Long = -1L,
    @get:PropertyName(FIELD_CREATED_DATE) @set:PropertyName(FIELD_CREATED_DATE)
    var created: Timestamp = Timestamp.now(),
    @get:PropertyName(FIELD_CREATED_BY) @set:PropertyName(FIELD_CREATED_BY)
    var createdById: Long = -1L,
    @get:PropertyName(FIELD_RECIPIENTS) @set:PropertyName(FIELD_RECIPIENTS)
    var recipients: List<Long> = listOf(),
    @get:PropertyName(FIELD_SYNC_FLAG) @set:PropertyName(FIELD_SYNC_FLAG)
    var sync_flag: Int = 3,
) : FirestoreModel<BillboardMessage>() {

    companion object {
        const val FIELD_MESSAGE = "message"
        const val FIELD_FACILITY = "id_facility"
        const val FIELD_CREATED_DATE = "created"
        const val FIELD_CREATED_BY = "id_created_by"
        const val FIELD_RECIPIENTS = "recipients"
        const val FIELD_SYNC_FLAG = "sync_flag"

        const val COLLECTION = "billboard_msg"
    }

    /**
     * Missing or non-matching message and recipients fall back to empty values, but facility,
     * creator, created and sync_flag are cast directly, so a missing or differently typed entry
     * throws.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(map: Map<String, Any?>) : this(
        map[FIELD_MESSAGE] as? String ?: "",
        map[FIELD_FACILITY] as Long,
        map[FIELD_CREATED_DATE] as Timestamp,
        map[FIELD_CREATED_BY] as Long,
        map[FIELD_RECIPIENTS] as? List<Long> ?: listOf(),
        (map[FIELD_SYNC_FLAG] as Long).toInt(),
    )

    /**
     * Applies the constructor's parsing to this instance in place and returns it, so one object
     * can be refilled from fresh data.
     */
    @Suppress("UNCHECKED_CAST")
    override fun parseData(map: Map<String, Any?>) = this.apply {
        message = map[FIELD_MESSAGE] as? String ?: ""
        facilityId = map[FIELD_FACILITY] as Long
        created = map[FIELD_CREATED_DATE] as Timestamp
        createdById = map[FIELD_CREATED_BY] as Long
        recipients = map[FIELD_RECIPIENTS] as? List<Long> ?: listOf()
        // Firestore hands back whole numbers as Long, so the value is narrowed to Int here.
        sync_flag = (map[FIELD_SYNC_FLAG] as Long).toInt()
    }
}
