/*
 * Parses a JSON string into translations keyed by string, each Translation holding a language ID,
 * a locale and its text. The companion constants supply the keys used by the @SerializedName
 * annotations.
 */
package si.peldero.common.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class AdditionalData(
    @SerializedName(FIELD_TRANSLATIONS)
    val translations: Map<String, Translation>?
) {
    class Translation(
        @SerializedName(FIELD_LANGUAGE)
        val languageId: Long,
        @SerializedName(FIELD_LOCALE)
        val locale: String,
        @SerializedName(FIELD_TRANSLATION)
        val translation: String
    ) {
        companion object {
            const val FIELD_LANGUAGE = "id_language"
            const val FIELD_LOCALE = "locale"
            const val FIELD_TRANSLATION = "text"
        }
    }

    companion object {
        const val FIELD_TRANSLATIONS = "translations"

        /**
         * Malformed JSON makes Gson throw JsonSyntaxException rather than return null.
         */
        fun parseJsonValue(additionalDataValue: String): AdditionalData? =
            Gson().fromJson(additionalDataValue, AdditionalData::class.java)
    }
}
