/*
 * Holds one guest attribute as stored in Firestore, with each property read and written under the
 * field name constant from the companion. A record can be built from a raw field map, which sets a
 * change bit for every field holding a non-default value. It can also be compared with an older
 * copy through dataChanges, which returns the bits of the fields that differ. Both paths use the
 * same CHANGE_ bit constants, so a bit names the same field whichever route set it.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import si.peldero.common.models.common.DataChanges
import si.peldero.common.models.common.IChanges

data class GuestAttribute(
    @get:PropertyName(FIELD_ATTRIBUTE) @set:PropertyName(FIELD_ATTRIBUTE) var id: Long = -1L,
    @get:PropertyName(FIELD_KEY) @set:PropertyName(FIELD_KEY) var key: String? = null,
    @get:PropertyName(FIELD_TYPE) @set:PropertyName(FIELD_TYPE) var type: String = DEFAULT_TYPE.type,
    @get:PropertyName(FIELD_LANG_TITLE) @set:PropertyName(FIELD_LANG_TITLE) var lang_title: Map<String, String> = emptyMap(),
    @get:PropertyName(FIELD_LANG_SHORT_TITLE) @set:PropertyName(FIELD_LANG_SHORT_TITLE) var lang_short_title: Map<String, String> = emptyMap(),
    @get:PropertyName(FIELD_LANG_DESCRIPTION) @set:PropertyName(FIELD_LANG_DESCRIPTION) var lang_description: Map<String, String> = emptyMap(),
    @get:PropertyName(FIELD_CREATED) @set:PropertyName(FIELD_CREATED) var created: Timestamp = Timestamp.now(),
    override var changesFlag: Long = 0L
) : IChanges, BaseModel, ChangedModel<GuestAttribute>
{
    /**
     * Maps each stored type string to a constant, and getType falls back to COMMON for any string
     * matching none of them.
     */
    enum class Type(val type: String) {
        INTEGRATION("integration"),
        COMMON("common")
    }

    /**
     * Throws if id, type or created is absent or of another type, because those use plain casts;
     * the three maps fall back to empty when absent or not maps.
     */
    constructor(map : Map<String,Any?>) : this(
        map[FIELD_ATTRIBUTE] as Long,
        map[FIELD_KEY] as? String,
        map[FIELD_TYPE] as String,
        map[FIELD_LANG_TITLE] as? Map<String,String> ?: emptyMap(),
        map[FIELD_LANG_SHORT_TITLE] as? Map<String,String> ?: emptyMap(),
        map[FIELD_LANG_DESCRIPTION] as? Map<String, String> ?: emptyMap(),
        map[FIELD_CREATED] as Timestamp
    ) {
        if (id != -1L) {
            withChange(CHANGE_ATTRIBUTE)
        }
        if (key != null) {
            withChange(CHANGE_KEY)
        }
        // A type equal to the default is not flagged, so a stored "common" looks the same as an
        // unset type.
        if (type != DEFAULT_TYPE.type) {
            withChange(CHANGE_TYPE)
        }
        if (lang_title.isNotEmpty()) {
            withChange(CHANGE_LANG_TITLE)
        }
        if (lang_short_title.isNotEmpty()) {
            withChange(CHANGE_LANG_SHORT_TITLE)
        }
        if (lang_description.isNotEmpty()) {
            withChange(CHANGE_LANG_DESCRIPTION)
        }
        // created is always flagged, since the map must supply it for the cast above to succeed.
        withChange(CHANGE_CREATED)
    }

    /**
     * Kept out of Firestore mapping; the stored value stays the raw string held in type.
     */
    @Exclude
    fun getType(): Type = Type.values().firstOrNull { it.type == type } ?: DEFAULT_TYPE

    /**
     * Looks up by the language number as a decimal string, so 2 reads key "2"; with no entry it
     * returns the text "null", not a null value.
     */
    @Exclude
    fun getShortTitle(language: Int) = lang_short_title[language.toString()] ?: "null"

    /**
     * Data class copy is shallow, so the copy shares the title and description maps with this
     * instance.
     */
    override fun copyDataModel(): GuestAttribute {
        return copy()
    }

    /**
     * With no old value, id, type, created and the maps are always flagged, and key is flagged
     * only if non-null.
     */
    override fun dataChanges(old: GuestAttribute?): DataChanges {
        val output = DataChanges()
        if (old == null || id != old.id) {
            output.withChange(CHANGE_ATTRIBUTE)
        }
        if (key != old?.key) {
            output.withChange(CHANGE_KEY)
        }
        if (type != old?.type) {
            output.withChange(CHANGE_TYPE)
        }
        if (lang_title != old?.lang_title) {
            output.withChange(CHANGE_LANG_TITLE)
        }
        if (lang_short_title != old?.lang_short_title) {
            output.withChange(CHANGE_LANG_SHORT_TITLE)
        }
        if (lang_description != old?.lang_description) {
            output.withChange(CHANGE_LANG_DESCRIPTION)
        }
        if (created != old?.created) {
            output.withChange(CHANGE_CREATED)
        }
        return output
    }

    companion object {

        const val FIELD_ATTRIBUTE = "id"
        const val FIELD_KEY = "key"
        const val FIELD_TYPE = "type"
        const val FIELD_LANG_TITLE = "lang_title"
        const val FIELD_LANG_SHORT_TITLE = "lang_short_title"
        const val FIELD_LANG_DESCRIPTION = "lang_description"
        const val FIELD_CREATED = "created"

        val DEFAULT_TYPE = Type.COMMON

        /**
         * Each field owns one bit, valued 1 through 64, so flags can be combined; a change to key
         * and type gives 2 or 4 = 6.
         */
        const val CHANGE_ATTRIBUTE = 1L shl 0x0
        const val CHANGE_KEY = 1L shl 0x1
        const val CHANGE_TYPE = 1L shl 0x2
        const val CHANGE_LANG_TITLE = 1L shl 0x3
        const val CHANGE_LANG_SHORT_TITLE = 1L shl 0x4
        const val CHANGE_LANG_DESCRIPTION = 1L shl 0x5
        const val CHANGE_CREATED = 1L shl 0x6
    }
}
