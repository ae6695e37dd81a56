/*
 * Models a language entry read from a key/value map, with its locale, optional titles and per-key
 * translations. Each field has a map key (FIELD_*) and a bit (CHANGE_*) that is passed to
 * withChange from IChanges. The map constructor flags every field that arrived with a value.
 * parseData updates an existing instance in place, calling clearChanges first and then flagging
 * only the fields whose new value differs.
 */
package si.peldero.common.models

import si.peldero.common.models.common.IChanges

data class Language(
        var id: Int? = null,
        var title: String? = null,
        var default: Long? = null,
        var locale: String = "",
        var locale_php: String? = null,
        var translations: Map<String, String> = mapOf(),
        override var changesFlag: Long = 0
) : FirestoreModel<Language>(), IChanges
{
    // The map's id arrives as a Long and is narrowed to Int. locale uses a hard cast, so a missing
    // or non-String locale throws, while the other fields fall back to null or an empty map.
    constructor(map: Map<String, Any>) : this(
            (map[FIELD_LANGUAGE] as? Long)?.toInt(),
            map[FIELD_TITLE] as? String,
            map[FIELD_DEFAULT] as? Long,
            map[FIELD_LOCALE] as String,
            map[FIELD_LOCALE_PHP] as? String,
            map[FIELD_TRANSLATIONS] as? Map<String, String> ?: mapOf()
    ){
        // check if fields are not empty for changes
        if (id != null) withChange(CHANGE_LANGUAGE)
        if (title != null) withChange(CHANGE_TITLE)
        if (default != null) withChange(CHANGE_DEFAULT)
        // locale defaults to "", so an empty string counts as unset and is not flagged.
        if (locale != "") withChange(CHANGE_LOCALE)
        if (locale_php != null) withChange(CHANGE_LOCALE_PHP)
        if (translations.isNotEmpty()) withChange(CHANGE_TRANSLATIONS)
    }

    companion object {
        const val COLLECTION = "languages"

        const val FIELD_LANGUAGE = "id"
        const val FIELD_TITLE = "title"
        const val FIELD_DEFAULT = "default"
        const val FIELD_TRANSLATIONS = "translations"
        const val FIELD_LOCALE = "locale"
        const val FIELD_LOCALE_PHP = "locale_php"

        /**
         * Each constant is a separate bit, so several changes can be combined in one Long; for
         * example, title plus locale gives 2 or 16, which is 18.
         */
        const val CHANGE_LANGUAGE = 1L shl 0
        const val CHANGE_TITLE = 1L shl 1
        const val CHANGE_DEFAULT = 1L shl 3
        const val CHANGE_LOCALE = 1L shl 4
        const val CHANGE_LOCALE_PHP = 1L shl 5
        const val CHANGE_TRANSLATIONS = 1L shl 6
    }


    @Suppress("UNCHECKED_CAST")
    override fun parseData(map: Map<String, Any?>): Language = also {
        // Flags are cleared before comparing, so after this call they describe only this update.
        clearChanges()

        // only fields whose value differs are replaced and flagged as changed
        val newId = (map[FIELD_LANGUAGE] as? Long)?.toInt()
        if (id != newId) {
            id = newId
            withChange(CHANGE_LANGUAGE)
        }
        val newTitle = map[FIELD_TITLE] as? String
        if (title != newTitle) {
            title = newTitle
            withChange(CHANGE_TITLE)
        }
        val newDefault = map[FIELD_DEFAULT] as? Long
        if (default != newDefault) {
            default = newDefault
            withChange(CHANGE_DEFAULT)
        }
        // Unlike the other fields, a missing or non-String locale throws here instead of becoming
        // null.
        val newLocale = map[FIELD_LOCALE] as String
        if (locale != newLocale) {
            locale = newLocale
            withChange(CHANGE_LOCALE)
        }
        val newLocalePhp = map[FIELD_LOCALE_PHP] as? String
        if (locale_php != newLocalePhp) {
            locale_php = newLocalePhp
            withChange(CHANGE_LOCALE_PHP)
        }
        val newTranslations = map[FIELD_TRANSLATIONS] as? Map<String, String> ?: mapOf()
        // Maps compare by their entries, so the same keys and values in any order count as
        // unchanged.
        if (translations != newTranslations) {
            translations = newTranslations
            withChange(CHANGE_TRANSLATIONS)
        }
    }

}
