/*
 * Describes a facility sector read from Firestore, with titles keyed by language id; the map
 * constructor fills the fields in place through parseData.
 */
package si.peldero.common.models

import com.google.firebase.firestore.Exclude

data class Sector (
        var id: Long = -1,
        var id_facility: Long = -1,
        var lang_title: Map<String, String> = mapOf()) : FirestoreModel<Sector>() {

        override fun parseData(map: Map<String, Any?>): Sector {
                // A missing or non-Long id throws here, while an unreadable title map falls back
                // to empty.
                id = map["id"] as Long
                id_facility = map["id_facility"] as Long
                lang_title = map["lang_title"] as? Map<String, String> ?: mapOf()
                return this
        }

        constructor(map: Map<String, Any?>) : this() {
                parseData(map)
        }

        @Exclude
        fun getTitle(languageId: String): String {
                // A missing language yields the id in literal braces, e.g. id 12 gives {12}.
                return lang_title[languageId] ?: "{$id}"
        }

        companion object {
                const val COLLECTION = "sectors"

                const val FIELD_SECTOR = "id"
                const val FIELD_FACILITY = "id_facility"
                const val FIELD_LANG_TITLE = "lang_title"
        }
}
