/*
 * Holds a category id and its titles keyed by language. The map constructor builds an instance,
 * and parseData overwrites the same fields in place without any change tracking.
 */
package si.peldero.common.models

data class LoFoCategories(
        var id: Long = -1,
        var lang_title: Map<String, String> = mapOf()
) : FirestoreModel<LoFoCategories>() {
    constructor(map: Map<String, Any>) : this(
            map[FIELD_ID] as Long,
            map[FIELD_LANG_TITLE] as? Map<String, String> ?: mapOf()
    )


    companion object {
        const val COLLECTION = "lofo_categories"

        const val FIELD_ID = "id"
        const val FIELD_LANG_TITLE = "lang_title"
    }

    @Suppress("UNCHECKED_CAST")
    override fun parseData(map: Map<String, Any?>): LoFoCategories = also {
        // The id is a hard cast, so a missing or non-Long id throws, while a missing lang_title
        // becomes an empty map.
        id = map[FIELD_ID] as Long
        lang_title = (map[FIELD_LANG_TITLE] as? Map<String, String> ?: mapOf())
    }
}
