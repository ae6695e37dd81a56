/*
 * Models an assignment code record from the assignment_codes collection: a code string, titles
 * keyed by language, assignment type names, facility ids and lifecycle timestamps. Data enters
 * through the map constructor or by refilling an instance with parseData, both reading identical
 * keys, and getTitle resolves a display title from the stored titles.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp

data class AssignmentCodes(
    var id: Long? = null,
    var code: String? = null,
    var created: Timestamp? = null,
    var updated: Timestamp? = null,
    var deleted: Timestamp? = null,
    var lang_title: Map<String, String> = emptyMap(),
    var assignment_types: List<String> = emptyList(),
    var visible_facilities: List<Long> = emptyList()
) : FirestoreModel<AssignmentCodes>(), BaseModel {



    /**
     * A missing or wrongly typed value gives null, or an empty list or map; since Firestore
     * returns whole numbers as Long, ids stored as integers pass the Long casts.
     */
    constructor(map: Map<String, Any?>) : this(
        id = map[FIELD_ID] as? Long,
        code = map[FIELD_CODE] as? String,
        created = map[FIELD_CREATED_DATE] as? Timestamp,
        updated = map[FIELD_UPDATED_DATE] as? Timestamp,
        deleted = map[FIELD_DELETED_DATE] as? Timestamp,
        assignment_types = map[FIELD_ASSIGNMENT_TYPES] as? List<String> ?: emptyList(),
        lang_title = map[FIELD_LANG_TITLE] as? Map<String, String> ?: emptyMap(),
        visible_facilities = map[FIELD_VISIBLE_FACILITIES] as? List<Long> ?: emptyList()
    )

    /**
     * Replaces all eight properties in place, so absent keys reset earlier values, then returns
     * this for chaining.
     */
    override fun parseData(map: Map<String, Any?>): AssignmentCodes {
        id = map[FIELD_ID] as? Long
        code = map[FIELD_CODE] as? String
        created = map[FIELD_CREATED_DATE] as? Timestamp
        updated = map[FIELD_UPDATED_DATE] as? Timestamp
        deleted = map[FIELD_DELETED_DATE] as? Timestamp
        assignment_types = map[FIELD_ASSIGNMENT_TYPES] as? List<String> ?: emptyList()
        lang_title = map[FIELD_LANG_TITLE] as? Map<String, String> ?: emptyMap()
        visible_facilities = map[FIELD_VISIBLE_FACILITIES] as? List<Long> ?: emptyList()
        return this
    }


    /**
     * Looks up languageId in lang_title via getTranslation, passing code, or unknownCode when code
     * is null; with a null code and the default, "/" is passed.
     */
    fun getTitle(languageId: String, unknownCode: String = "/"): String? {
        return lang_title.getTranslation(languageId, code ?: unknownCode)
    }

    companion object {
        const val COLLECTION = "assignment_codes"

        // Fields
        const val FIELD_ID = "id"
        const val FIELD_CREATED_DATE = "created"
        const val FIELD_UPDATED_DATE = "updated"
        const val FIELD_DELETED_DATE = "deleted"
        const val FIELD_ASSIGNMENT_TYPES = "assignment_types"
        const val FIELD_CODE = "code"
        const val FIELD_LANG_TITLE = "lang_title" // Field for storing translations
        const val FIELD_VISIBLE_FACILITIES = "visible_facilities"
    }



}
