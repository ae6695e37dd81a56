/*
 * Holds a user group's id and per-language titles; the map constructor and parseData read the same
 * keys, so either one builds the same values from a given map.
 */
package si.peldero.common.models

data class UserGroup(
    override var id: Long? = null,
    override var lang_title: Map<String, String> = emptyMap()
) : FirestoreModel<UserGroup>(), IUserGroup {

    @Suppress("UNCHECKED_CAST")
    constructor(map: Map<String, Any>) : this(
        id = map["id"] as? Long,
        lang_title = map["lang_title"] as? Map<String, String> ?: emptyMap()
    )

    override fun parseData(map: Map<String, Any?>): UserGroup {
        // The cast fails softly: a value that is not a Long, such as an Int 5, leaves id null
        // instead of throwing.
        this.id = map["id"] as? Long
        @Suppress("UNCHECKED_CAST")
        this.lang_title = map["lang_title"] as? Map<String, String> ?: emptyMap()
        return this
    }

    companion object {
        const val COLLECTION = "user_groups"
        const val FIELD_ID = "id"
        const val FIELD_LANG_TITLE = "lang_title"
    }
}
