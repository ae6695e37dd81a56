package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * Firestore model for a sync document: an update time, a check flag and a random string.
 * PropertyName maps each property to its stored field name, and parseData reads the same keys from
 * a raw map. The map constructor runs parseData after the defaults are set.
 */
data class SyncDocument(
    @get:PropertyName(FIELD_UPDATED)
    @set:PropertyName(FIELD_UPDATED)
    var updated: Timestamp? = null,

    @get:PropertyName(FIELD_IS_FOR_CHECK)
    @set:PropertyName(FIELD_IS_FOR_CHECK)
    var isForCheck: Boolean = IS_FOR_CHECK_DEFAULT,

    @get:PropertyName(FIELD_RANDOM)
    @set:PropertyName(FIELD_RANDOM)
    var random: String? = null
) : FirestoreModel<SyncDocument>() {

    override fun parseData(map: Map<String, Any?>) = this.apply {
        // Safe casts turn a missing or wrong-typed value into null instead of throwing.
        random = map[FIELD_RANDOM] as? String
        // A missing or non-Boolean value falls back to false; it does not keep the current value.
        isForCheck = map[FIELD_IS_FOR_CHECK] as? Boolean ?: IS_FOR_CHECK_DEFAULT
        updated = map[FIELD_UPDATED] as? Timestamp
    }

    companion object {
        const val COLLECTION = "sync"
        const val FIELD_UPDATED = "updated"
        const val FIELD_IS_FOR_CHECK = "is_for_check"
        const val IS_FOR_CHECK_DEFAULT = false
        const val FIELD_RANDOM = "random"
    }

    constructor(map: Map<String, Any>) : this() {
        parseData(map)
    }
}
