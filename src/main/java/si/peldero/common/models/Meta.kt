/*
 * Describes one question of a questionnaire as stored in Firestore. This covers its input type,
 * default value, order, audit ids and timestamps, per-language titles and an optional response
 * set. Firestore maps the annotated properties, or the map constructor builds them from a raw
 * document map. The input type is kept as its stored string and resolved to a KeyInputType on
 * demand, and the icon choice is derived from that result. Helper getters are marked @Exclude so
 * they are not written back as document fields.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

import si.peldero.common.R
import si.peldero.common.models.common.KeyInputType

/**
 * The created and updated timestamps default to the time the object is built, not the time it is
 * stored.
 */
data class Meta(
    @get:PropertyName(FIELD_ID)                  @set:PropertyName(FIELD_ID)                 var id: Long = -1,
    @get:PropertyName(FIELD_QUESTIONNAIRE)       @set:PropertyName(FIELD_QUESTIONNAIRE)      var questionnaireId: Long = -1,
    @get:PropertyName(FIELD_DEFAULT_VALUE)       @set:PropertyName(FIELD_DEFAULT_VALUE)      var defaultValue: String? = null,
    @get:PropertyName(FIELD_INPUT_TYPE)          @set:PropertyName(FIELD_INPUT_TYPE)         var inputType: String = DEFAULT_INPUT_TYPE.type,
    @get:PropertyName(FIELD_ORDER)               @set:PropertyName(FIELD_ORDER)              var order: Long = DEFAULT_ORDER,
    @get:PropertyName(FIELD_CREATED_BY)          @set:PropertyName(FIELD_CREATED_BY)         var createdBy: Long = -1,
    @get:PropertyName(FIELD_CREATED_DATE)        @set:PropertyName(FIELD_CREATED_DATE)       var created: Timestamp = Timestamp.now(),
    @get:PropertyName(FIELD_UPDATED_BY)          @set:PropertyName(FIELD_UPDATED_BY)         var updatedBy: Long = -1,
    @get:PropertyName(FIELD_UPDATED_DATE)        @set:PropertyName(FIELD_UPDATED_DATE)       var updated: Timestamp = Timestamp.now(),
    @get:PropertyName(FIELD_DELETED_BY)          @set:PropertyName(FIELD_DELETED_BY)         var deletedBy: Long? = null,
    @get:PropertyName(FIELD_DELETED_DATE)        @set:PropertyName(FIELD_DELETED_DATE)       var deleted: Timestamp? = null,
    @get:PropertyName(FIELD_TITLES)              @set:PropertyName(FIELD_TITLES)             var langTitles: Map<String, String> = mapOf(),

    @get:PropertyName(FIELD_RESPONSE_SET)        @set:PropertyName(FIELD_RESPONSE_SET)       var responseSet: QuestionnaireResponseSet? = null

) {

    // The id, questionnaire id, input type, created and updated ids and both timestamps are hard
    // casts. If any of them is missing or has a different type, the constructor throws. Order
    // falls back to 0, titles to an empty map, and the deletion fields and default value to null.
    // The titles cast is unchecked, so the map's contents are not verified here.
    constructor(map: Map<String, Any?>):
            this(
                (map[FIELD_ID]                  as Long),
                (map[FIELD_QUESTIONNAIRE]       as Long),
                (map[FIELD_DEFAULT_VALUE]       as? String),
                (map[FIELD_INPUT_TYPE]          as String),
                (map[FIELD_ORDER]               as? Long      ?: DEFAULT_ORDER  ),
                (map[FIELD_CREATED_BY]          as Long),
                (map[FIELD_CREATED_DATE]        as Timestamp),
                (map[FIELD_UPDATED_BY]          as Long),
                (map[FIELD_UPDATED_DATE]        as Timestamp),
                (map[FIELD_DELETED_BY]          as? Long),
                (map[FIELD_DELETED_DATE]        as? Timestamp),
                (map[FIELD_TITLES]              as? Map<String, String> ?: mapOf()),

                ((map[FIELD_RESPONSE_SET] as? Map<String, Any?>)?.let { QuestionnaireResponseSet(it) })
            )

    // @Exclude keeps the mapper from treating this getter as a responseSetItems field.
    @Exclude
    fun getResponseSetItems(): List<QuestionnaireResponseSetItem> {
        // Null entries are dropped, and an empty list is returned when either the response set or
        // its inner collection is null.
        return responseSet?.responseSet?.values?.filterNotNull() ?: listOf()
    }

    // Unknown input type keys fall back to the default input type
    @Exclude
    fun getInputType_2(): KeyInputType {
        // Linear scan over the enum that returns the first constant whose type string equals the
        // stored one. For example, a stored value with no matching constant reaches the fallback
        // below and yields TEXT_SINGLE.
        KeyInputType.values().forEach { if (it.type == this.inputType) return it }
        return DEFAULT_INPUT_TYPE
    }

    @Exclude
    fun getIconResId(): Int {
        // The when has no else branch, so it must cover every KeyInputType constant. Adding a
        // constant to the enum breaks compilation here until it gets an icon. DATE and DATETIME
        // share an icon, as do both text types and both predefined types.
        return when (getInputType_2()) {
            KeyInputType.CHECKBOX           -> R.drawable.ic_confirm
            KeyInputType.NUMBER             -> R.drawable.ic_input_numbers
            KeyInputType.DATE               -> R.drawable.ic_date
            KeyInputType.TIME               -> R.drawable.ic_time
            KeyInputType.DATETIME           -> R.drawable.ic_date
            KeyInputType.TEXT_SINGLE        -> R.drawable.ic_input_text
            KeyInputType.TEXT_MULTI         -> R.drawable.ic_input_text
            KeyInputType.PREDEFINED_MULTI   -> R.drawable.ic_input_predefines
            KeyInputType.PREDEFINED         -> R.drawable.ic_input_predefines
            KeyInputType.REFERENCE          -> R.drawable.ic_question_mark
        }
    }

    companion object {
        const val FIELD_ID                  = "id"
        const val FIELD_QUESTIONNAIRE       = "id_questionnaire"
        const val FIELD_DEFAULT_VALUE       = "default_value"
        const val FIELD_INPUT_TYPE          = "key_input_type"
        const val FIELD_ORDER               = "order"
        const val FIELD_CREATED_BY          = "id_created_by"
        const val FIELD_CREATED_DATE        = "created"
        const val FIELD_UPDATED_BY          = "id_updated_by"
        const val FIELD_UPDATED_DATE        = "updated"
        const val FIELD_DELETED_BY          = "id_deleted_by"
        const val FIELD_DELETED_DATE        = "deleted"
        const val FIELD_TITLES              = "lang_titles"
        const val FIELD_RESPONSE_SET        = "response_set"

        /**
         * Used when the map has no Long under the order key.
         */
        const val DEFAULT_ORDER             = 0L
        /**
         * Used both as the property's initial string and as the fallback when the stored type
         * string matches no enum constant.
         */
        val DEFAULT_INPUT_TYPE              = KeyInputType.TEXT_SINGLE
    }
}
