/*
 * Timeline entry with an id, creation time and messages keyed by language id, using the same field
 * names for Gson and Firestore; it can also be built from a raw map keyed by the companion
 * constants.
 */
package si.peldero.common.models.common

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class TimelineItem(
    @Expose
    @SerializedName("id")
    @get:PropertyName("id") @set:PropertyName("id")
    var id: Long = -1L,
    @Expose
    @SerializedName("created")
    @get:PropertyName("created") @set:PropertyName("created")
    var created: Timestamp  = Timestamp.now(),
    @Expose
    @SerializedName("lang_messages")
    @get:PropertyName("lang_messages") @set:PropertyName("lang_messages")
    var langMessages: Map<String, String>  = mapOf()
) {

    companion object{
        const val FIELD_ID = "id"
        const val FIELD_CREATED = "created"
        const val FIELD_LANG_MESSAGES = "lang_messages"
    }

    /**
     * A missing or mistyped id or created throws here; only lang_messages falls back to an empty
     * map when absent or not a Map.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(map: Map<String, Any?>) : this(
        id = map[FIELD_ID] as Long,
        created = map[FIELD_CREATED] as Timestamp,
        langMessages = map[FIELD_LANG_MESSAGES] as? Map<String, String> ?: mapOf()
    )

    /**
     * Null when no message exists for that language id.
     */
    fun getMessages(languageId: String) = langMessages[languageId]
}
