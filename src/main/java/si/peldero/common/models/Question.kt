/*
 * Describes a questionnaire question that Firestore can map to and from a document, with each
 * property bound to a snake_case field name. A second constructor builds the same object from a
 * raw field map, and the nested response_set map becomes a QuestionnaireResponseSet through that
 * class's own map constructor. Two excluded helpers derive the response items and the input type
 * enum from the stored fields.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import si.peldero.common.R
import si.peldero.common.models.common.KeyInputType

/**
 * Both the getter and the setter carry the companion's field constant, so renaming a Kotlin
 * property does not change the stored field name.
 */
class Question(
    @get:PropertyName(FIELD_ID)
    @set:PropertyName(FIELD_ID)
    var id: Long = -1,

    @get:PropertyName(FIELD_QUESTIONNAIRE)
    @set:PropertyName(FIELD_QUESTIONNAIRE)
    var questionnaireId: Long = -1L,

    @get:PropertyName(FIELD_DEFAULT_SEVERITY)
    @set:PropertyName(FIELD_DEFAULT_SEVERITY)
    var defaultSeverity: Int = DEFAULT_SEVERITY.id,

    @get:PropertyName(FIELD_DEFAULT_VALUE)
    @set:PropertyName(FIELD_DEFAULT_VALUE)
    var defaultValue: String? = null,

    @get:PropertyName(FIELD_INPUT_TYPE)
    @set:PropertyName(FIELD_INPUT_TYPE)
    var inputType: String = DEFAULT_INPUT_TYPE.type,

    @get:PropertyName(FIELD_WEIGHT)
    @set:PropertyName(FIELD_WEIGHT)
    var weight: Int = DEFAULT_WEIGHT,

    @get:PropertyName(FIELD_ORDER)
    @set:PropertyName(FIELD_ORDER)
    var order: Long = DEFAULT_ORDER,

    @get:PropertyName(FIELD_CREATED_BY)
    @set:PropertyName(FIELD_CREATED_BY)
    var createdBy: Long = -1L,

    @get:PropertyName(FIELD_CREATED_DATE)
    @set:PropertyName(FIELD_CREATED_DATE)
    var created: Timestamp = Timestamp.now(),

    @get:PropertyName(FIELD_UPDATED_BY)
    @set:PropertyName(FIELD_UPDATED_BY)
    var updatedBy: Long = -1L,

    @get:PropertyName(FIELD_UPDATED_DATE)
    @set:PropertyName(FIELD_UPDATED_DATE)
    var updated: Timestamp = Timestamp.now(),

    @get:PropertyName(FIELD_DELETED_BY)
    @set:PropertyName(FIELD_DELETED_BY)
    var deletedBy: Long? = null,

    @get:PropertyName(FIELD_DELETED_DATE)
    @set:PropertyName(FIELD_DELETED_DATE)
    var deleted: Timestamp? = null,

    @get:PropertyName(FIELD_TITLES)
    @set:PropertyName(FIELD_TITLES)
    var langTitles: Map<String, String> = mapOf(),

    @get:PropertyName(FIELD_RESPONSE_SET)
    @set:PropertyName(FIELD_RESPONSE_SET)
    var responseSet: QuestionnaireResponseSet? = null
) {
    // Excluded so Firestore does not treat this getter as a field. A missing response set and null
    // item values both yield an empty list instead of null.
    @Exclude
    fun getResponseSetItems(): List<QuestionnaireResponseSetItem> {
        return responseSet?.responseSet?.values?.filterNotNull() ?: listOf()
    }

    // The input type is stored as a string and matched here against each KeyInputType's type. A
    // string that matches no enum value falls back to CHECKBOX instead of throwing.
    @Exclude
    fun getKeyInputType(): KeyInputType {
        return KeyInputType.values().firstOrNull {
            inputType == it.type
        } ?: DEFAULT_INPUT_TYPE
    }

    companion object Companion {
        const val FIELD_ID                  = "id"
        const val FIELD_QUESTIONNAIRE       = "id_questionnaire"
        const val FIELD_DEFAULT_SEVERITY    = "default_severity"
        const val FIELD_DEFAULT_VALUE       = "default_value"
        const val FIELD_INPUT_TYPE          = "key_input_type"
        const val FIELD_WEIGHT              = "weight"
        const val FIELD_ORDER               = "order"
        const val FIELD_CREATED_BY          = "id_created_by"
        const val FIELD_CREATED_DATE        = "created"
        const val FIELD_UPDATED_BY          = "id_updated_by"
        const val FIELD_UPDATED_DATE        = "updated"
        const val FIELD_DELETED_BY          = "id_deleted_by"
        const val FIELD_DELETED_DATE        = "deleted"
        const val FIELD_TITLES              = "lang_titles"
        const val FIELD_RESPONSE_SET        = "response_set"

        const val DEFAULT_WEIGHT = 1
        const val DEFAULT_ORDER = 0L

        val DEFAULT_SEVERITY = Severity.A
        val DEFAULT_INPUT_TYPE = KeyInputType.CHECKBOX

        /**
         * The question stores only the Int id, for example 1 for A as the default severity.
         * titleResId points at the string resource used to display the severity.
         */
        enum class Severity(
            val id: Int,
            val titleResId: Int
        ) {
            A(1, R.string.severity_a),
            B(2, R.string.severity_b),
            C(3, R.string.severity_c),
            D(4, R.string.severity_d);
        }
    }

    // Required keys use hard casts, so a missing or mistyped value throws. Optional keys use as?
    // and fall back to defaults. Numbers are read as Long and narrowed with toInt: a weight of 3L
    // becomes 3, while an absent or non-Long weight becomes 1.
    @Suppress("UNCHECKED_CAST")
    constructor(map: Map<String, *>): this(
        map[FIELD_ID] as Long,
        map[FIELD_QUESTIONNAIRE] as Long,
        (map[FIELD_DEFAULT_SEVERITY] as Long).toInt(),
        map[FIELD_DEFAULT_VALUE] as? String,
        map[FIELD_INPUT_TYPE] as String,
        (map[FIELD_WEIGHT] as? Long)?.toInt() ?: DEFAULT_WEIGHT,
        map[FIELD_ORDER] as? Long ?: DEFAULT_ORDER,
        map[FIELD_CREATED_BY] as Long,
        map[FIELD_CREATED_DATE] as Timestamp,
        map[FIELD_UPDATED_BY] as Long,
        map[FIELD_UPDATED_DATE] as Timestamp,
        map[FIELD_DELETED_BY] as? Long,
        map[FIELD_DELETED_DATE] as? Timestamp,
        map[FIELD_TITLES] as? Map<String, String> ?: mapOf(),
        (map[FIELD_RESPONSE_SET] as? Map<String, *>)?.let { QuestionnaireResponseSet(it) }
    )
}
