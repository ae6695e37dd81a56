/*
 * Describes a titled set of response items keyed by string, mapped to Firestore field names. Its
 * map constructor turns each nested raw item map into a QuestionnaireResponseSetItem.
 */
package si.peldero.common.models

import com.google.firebase.firestore.PropertyName

data class QuestionnaireResponseSet(
    @get:PropertyName(FIELD_ID)
    @set:PropertyName(FIELD_ID)
    var id: Long = -1,

    @get:PropertyName(FIELD_TITLE)
    @set:PropertyName(FIELD_TITLE)
    var title: String? = null,

    @get:PropertyName(FIELD_RESPONSE_SET_ITEMS)
    @set:PropertyName(FIELD_RESPONSE_SET_ITEMS)
    var responseSet: Map<String, QuestionnaireResponseSetItem> = mapOf()
) {

    companion object Companion {
        const val FIELD_ID                  = "id"
        const val FIELD_TITLE               = "title"
        const val FIELD_RESPONSE_SET_ITEMS  = "response_set_items"
    }

    /**
     * Unlike Question's optional response_set, response_set_items is read with a hard cast here,
     * so a map without that key throws. Each item value must itself be a map, which is passed to
     * the item's map constructor.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(map: Map<String, *>): this(
        map[FIELD_ID] as Long,
        map[FIELD_TITLE] as? String,
        (map[FIELD_RESPONSE_SET_ITEMS] as Map<String, *>).mapValues {
            QuestionnaireResponseSetItem(it.value as Map<String, *>)
        }
    )
}
