/*
 * Holds one category record from the assignment_codes_categories collection, with an optional
 * parent category id, assignment code ids, lifecycle timestamps and a language-keyed map. The map
 * constructor builds a new instance and parseData refills an existing one; both read the same
 * companion keys.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp

data class AssignmentCodeCategories(
    var id: Long? = null,
    var id_parent: Long? = null,
    var ids_assignment_code: List<Long> = emptyList(),
    var created: Timestamp? = null,
    var updated: Timestamp? = null,
    var deleted: Timestamp? = null,
    var lang_code: Map<String, String> = emptyMap()
) : FirestoreModel<AssignmentCodeCategories>() {

    /**
     * A missing key or a value of another type becomes null, or an empty list or map; the generic
     * casts check only List or Map, not element types.
     */
    constructor(map: Map<String, Any?>) : this(
        id = map[FIELD_ID] as? Long,
        id_parent = map[FIELD_PARENT] as? Long,
        ids_assignment_code = map[FIELD_ASSIGNMENT_CODE] as? List<Long> ?: emptyList(),
        created = map[FIELD_CREATED_DATE] as? Timestamp,
        updated = map[FIELD_UPDATED_DATE] as? Timestamp,
        deleted = map[FIELD_DELETED_DATE] as? Timestamp,
        lang_code = map[FIELD_LANG_CODE] as? Map<String, String> ?: emptyMap()
    )

    /**
     * Overwrites every property, so keys absent from the map clear earlier values, then returns
     * this same instance for chaining.
     */
    override fun parseData(map: Map<String, Any?>): AssignmentCodeCategories {
        id = map[FIELD_ID] as? Long
        id_parent = map[FIELD_PARENT] as? Long
        ids_assignment_code = map[FIELD_ASSIGNMENT_CODE] as? List<Long> ?: emptyList()
        created = map[FIELD_CREATED_DATE] as? Timestamp
        updated = map[FIELD_UPDATED_DATE] as? Timestamp
        deleted = map[FIELD_DELETED_DATE] as? Timestamp
        lang_code = map[FIELD_LANG_CODE] as? Map<String, String> ?: emptyMap()
        return this
    }

    companion object {
        const val COLLECTION = "assignment_codes_categories"

        // Fields
        const val FIELD_ID = "id"
        const val FIELD_PARENT = "id_parent"
        const val FIELD_ASSIGNMENT_CODE = "ids_assignment_code"
        const val FIELD_CREATED_DATE = "created"
        const val FIELD_UPDATED_DATE = "updated"
        const val FIELD_DELETED_DATE = "deleted"
        const val FIELD_LANG_CODE = "lang_code" // Field for storing translations

    }
}
