/*
 * Models a comment on an assignment as a Firestore document, with each property bound to a
 * snake_case field key; the same keys drive toMap and the map constructor. transform parses the
 * raw additional_data string into additionalData, and isSeen checks the per-user read timestamps
 * in seenBy.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

import si.peldero.common.utils.generateUUID

/**
 * Every parameter has a default, so a no-argument constructor exists. Each new instance gets a
 * fresh UUID and the current time.
 */
data class AssignmentComment(
    @get:PropertyName(FIELD_ID)
    @set:PropertyName(FIELD_ID)
    var id: Long = -1,
    @get:PropertyName(FIELD_ID_FIRE)
    @set:PropertyName(FIELD_ID_FIRE)
    var fireId: String = generateUUID(),
    @get:PropertyName(FIELD_USER)
    @set:PropertyName(FIELD_USER)
    var userId: Long = -1,
    @get:PropertyName(FIELD_CLEANUP)
    @set:PropertyName(FIELD_CLEANUP)
    var cleanupId: Long? = null,
    @get:PropertyName(FIELD_ASSIGNMENT)
    @set:PropertyName(FIELD_ASSIGNMENT)
    var assignmentId: Long = -1,
    @get:PropertyName(FIELD_COMMENT)
    @set:PropertyName(FIELD_COMMENT)
    var comment: String = "",
    @get:PropertyName(FIELD_ADDITIONAL_DATA)
    @set:PropertyName(FIELD_ADDITIONAL_DATA)
    var additionalDataValue: String? = null,
    @get:PropertyName(FIELD_SEEN_BY)
    @set:PropertyName(FIELD_SEEN_BY)
    var seenBy: MutableMap<String, Timestamp> = mutableMapOf(),
    @get:PropertyName(FIELD_CREATED)
    @set:PropertyName(FIELD_CREATED)
    var created: Timestamp = Timestamp.now(),
): TransformableObject, Mappable {

    companion object {
        const val FIELD_ID = "id"
        const val FIELD_ID_FIRE = "id_fire"
        const val FIELD_USER = "id_user"
        const val FIELD_CLEANUP = "id_cleanup"
        const val FIELD_ASSIGNMENT = "id_assignment"
        const val FIELD_COMMENT = "comment"
        const val FIELD_ADDITIONAL_DATA = "additional_data"
        const val FIELD_SEEN_BY = "seen_by"
        const val FIELD_CREATED = "created"
    }

    /**
     * The Exclude annotations keep this out of Firestore, and it stays null until transform parses
     * additionalDataValue.
     */
    @get:Exclude
    @set:Exclude
    var additionalData: AdditionalData? = null

    @Exclude
    fun isSeen(userId: Long?): Boolean {
        // toString turns a null id into the string "null", so only an entry stored under that key
        // matches.
        return isSeen(userId.toString())
    }

    @Exclude
    fun isSeen(userId: String): Boolean {
        // Any timestamp present under the key counts as seen.
        return seenBy[userId] != null
    }

    /**
     * id and created use hard casts, so a map missing either key throws. Other fields fall back to
     * defaults; for example, a missing id_user gives -1.
     */
    constructor(map: Map<String, Any?>) : this(
        id = map[FIELD_ID] as Long,
        fireId = map[FIELD_ID_FIRE] as? String ?: generateUUID(),
        userId = map[FIELD_USER] as? Long ?: -1,
        cleanupId = map[FIELD_CLEANUP] as? Long,
        assignmentId = map[FIELD_ASSIGNMENT] as? Long ?: -1,
        comment = map[FIELD_COMMENT] as? String ?: "",
        additionalDataValue = map[FIELD_ADDITIONAL_DATA] as? String,
        seenBy = (map[FIELD_SEEN_BY] as? Map<String, Timestamp>)?.toMutableMap() ?: mutableMapOf(),
        created = map[FIELD_CREATED] as Timestamp,
    ) {
        transform()
    }

    override fun toMap(): Map<String, Any?> {
        return mapOf(
            FIELD_ID to id,
            FIELD_ID_FIRE to fireId,
            FIELD_USER to userId,
            FIELD_CLEANUP to cleanupId,
            FIELD_ASSIGNMENT to assignmentId,
            FIELD_COMMENT to comment,
            FIELD_ADDITIONAL_DATA to additionalDataValue,
            FIELD_SEEN_BY to seenBy,
            FIELD_CREATED to created,
        )
    }

    override fun transform() {
        // A null additionalDataValue clears additionalData.
        additionalData = additionalDataValue?.let { AdditionalData.parseJsonValue(it) }
    }
}
