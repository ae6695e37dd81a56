/*
 * A comment on a lofo item, stored under the FIELD_* names through PropertyName annotations, the
 * map constructor and toMap. seenBy maps a user id string to the time that user saw the comment,
 * and isSeen only checks whether a key is present.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

data class LofoComment(
        @get:PropertyName(FIELD_ID) @set:PropertyName(FIELD_ID) var id: Long = -1,
        @get:PropertyName(FIELD_USER) @set:PropertyName(FIELD_USER) var userId: Long = -1,
        @get:PropertyName(FIELD_LOFO) @set:PropertyName(FIELD_LOFO) var lofoId: Long? = null,
        @get:PropertyName(FIELD_COMMENT) @set:PropertyName(FIELD_COMMENT) var comment: String = "",
        @get:PropertyName(FIELD_SEEN_BY) @set:PropertyName(FIELD_SEEN_BY) var seenBy: MutableMap<String, Timestamp> = mutableMapOf(),  // <UserId, Time When Seen>
        @get:PropertyName(FIELD_CREATED) @set:PropertyName(FIELD_CREATED) var created: Timestamp = Timestamp.now()
) : Mappable {
    companion object {
        const val FIELD_ID = "id"
        const val FIELD_USER = "id_user"
        const val FIELD_LOFO = "id_lofo"
        const val FIELD_COMMENT = "comment"
        const val FIELD_SEEN_BY = "seen_by"
        const val FIELD_CREATED = "created"
    }


    /**
     * id, id_user, comment and created are hard casts and throw if they are missing or of the
     * wrong type. id_lofo may be absent, and seen_by defaults to an empty mutable map.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(map: Map<String, Any?>) : this(
            map[FIELD_ID] as Long,
            map[FIELD_USER] as Long,
            map[FIELD_LOFO] as? Long,
            map[FIELD_COMMENT] as String,
            (map[FIELD_SEEN_BY] as? Map<String, Timestamp>)?.toMutableMap() ?: mutableMapOf(),
            map[FIELD_CREATED] as Timestamp
    )


    @Exclude
    fun isSeen(userId: Long?) = isSeen(userId.toString())

    @Exclude
    fun isSeen(userId: String): Boolean = seenBy[userId] != null


    /**
     * Uses the same keys the map constructor reads, so its output can be passed back into that
     * constructor.
     */
    override fun toMap(): Map<String, Any?> = mapOf(
            FIELD_ID to id,
            FIELD_USER to userId,
            FIELD_LOFO to lofoId,
            FIELD_COMMENT to comment,
            FIELD_SEEN_BY to seenBy,
            FIELD_CREATED to created
    )


}
