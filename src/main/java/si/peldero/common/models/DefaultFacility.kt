/*
 * Holds a facility document from the "facilities" collection and records which of its fields
 * changed as bit flags in changesFlag. The secondary constructor builds an instance from a raw map
 * and flags every field that was loaded. parseData refreshes an existing instance: it clears the
 * flags, then flags only the fields whose values differ. toFacility reduces the object to a
 * Facility that keeps the id, the title and the document references.
 */
package si.peldero.common.models

import si.peldero.common.models.common.IChanges

data class DefaultFacility(
        override var id: Long = -1,
        override var title: String? = null,
        var spaces_lang: Map<String, Map<String,String>>? = null,
        var storage_spaces_lang: Map<String, Map<String,String>>? = null,
        var settings: Map<String,String>? = null,
        var assignment_settings: Map<String, Map<String,String>>? = null,

        override var changesFlag: Long = 0
) : FirestoreModel<DefaultFacility>(), IFacility, IChanges {
        /**
         * Requires a Long under id and a non-null settings map, otherwise the cast throws. The
         * other fields may be absent and become null, and changesFlag starts at 0 before the flags
         * below are added.
         */
        constructor(map: Map<String, Any>): this(
                map[FIELD_ID] as Long,
                map[FIELD_TITLE] as? String,
                map[FIELD_SPACES_LANG] as? Map<String, Map<String,String>>,
                map[FIELD_STORAGE_SPACES_LANG] as? Map<String, Map<String,String>>,
                map[FIELD_SETTINGS] as Map<String,String>,
                map[FIELD_ASSIGNMENT_SETTINGS] as? Map<String, Map<String,String>>
        ) {
                // Flags each field that differs from its default, so a freshly built object
                // reports every loaded field as changed. An id of -1 counts as unset.
                if(id != -1L) withChange(CHANGE_ID)
                if(title != null) withChange(CHANGE_TITLE)
                if(spaces_lang != null) withChange(CHANGE_SPACES_LANG)
                if(storage_spaces_lang != null) withChange(CHANGE_STORAGE_SPACES_LANG)
                if(settings != null) withChange(CHANGE_SETTINGS)
                if(assignment_settings != null) withChange(CHANGE_ASSIGNMENT_SETTINGS)
        }

        /**
         * Updates this instance in place and returns it, so a parse can be chained.
         */
        override fun parseData(map: Map<String, Any?>): DefaultFacility {
                // Clearing first makes the flags after this call describe only the differences
                // from the previous values, not those of earlier parses.
                clearChanges()

                // As in the constructor, a missing or non-Long id throws.
                var value = map[FIELD_ID] as Long
                if(id != value) {
                        id = value
                        withChange(CHANGE_ID)
                }
                var strValue = map[FIELD_TITLE] as? String
                if(title != strValue) {
                        title = strValue
                        withChange(CHANGE_TITLE)
                }
                var langValue = map[FIELD_SPACES_LANG] as? Map<String, Map<String,String>>
                // The != compares map contents, so a new map with the same entries leaves the flag
                // unset. An absent key sets the field to null and flags it if it was set before.
                if(spaces_lang != langValue) {
                        spaces_lang = langValue
                        withChange(
                                CHANGE_SPACES_LANG
                        )
                }
                langValue = map[FIELD_STORAGE_SPACES_LANG] as? Map<String, Map<String,String>>
                if(storage_spaces_lang != langValue) {
                        storage_spaces_lang = langValue
                        withChange(CHANGE_STORAGE_SPACES_LANG)
                }
                // Unlike the other map reads, this cast is not safe, so a missing settings entry
                // throws instead of clearing the field.
                var mapValue = map[FIELD_SETTINGS] as Map<String, String>
                if(settings != mapValue) {
                        settings = mapValue
                        withChange(CHANGE_SETTINGS)
                }
                langValue = map[FIELD_ASSIGNMENT_SETTINGS] as? Map<String, Map<String,String>>
                if(assignment_settings != langValue) {
                        assignment_settings = langValue
                        withChange(CHANGE_ASSIGNMENT_SETTINGS)
                }

                return this
        }

        /**
         * The language maps and both settings maps are not carried over.
         */
        fun toFacility(): Facility {
                return Facility(id, title).also {
                        it.documentReference = documentReference
                        it.documentReferenceId = documentReferenceId
                        it.documentId = documentId
                }
        }

        companion object {
                const val COLLECTION = "facilities"

                const val FIELD_ID = "id"
                const val FIELD_TITLE = "title"
                const val FIELD_SPACES_LANG = "spaces_lang"
                const val FIELD_STORAGE_SPACES_LANG = "storage_spaces_lang"
                const val FIELD_SETTINGS = "settings"
                const val FIELD_ASSIGNMENT_SETTINGS = "assignment_settings"

                /**
                 * Each constant is a distinct single bit (1, 2, 8, 16, 32, 64), so several changes
                 * fit in one Long. For example, title plus settings combine to 34.
                 */
                const val CHANGE_ID = 1L
                const val CHANGE_TITLE = CHANGE_ID shl 1
                const val CHANGE_SPACES_LANG = CHANGE_ID shl 3
                const val CHANGE_STORAGE_SPACES_LANG = CHANGE_ID shl 4
                const val CHANGE_SETTINGS = CHANGE_ID shl 5
                const val CHANGE_ASSIGNMENT_SETTINGS = CHANGE_ID shl 6
        }

}
