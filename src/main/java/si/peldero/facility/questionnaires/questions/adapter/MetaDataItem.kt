/*
 * Holds one questionnaire meta field as a list row and routes user events on it back to the
 * adapter's click listener. newItem builds a row from a Meta and its AnsweredMeta, and updateItem
 * refreshes the same row in place. Both first call transformCalendarToValue on the answer, then
 * take the title in the adapter's language, the icon, the display text, the order and the
 * listener. The invoke methods tag each event with the questionnaire and meta ids.
 */
package si.peldero.facility.questionnaires.questions.adapter

import si.peldero.common.models.AnsweredMeta
import si.peldero.common.models.Meta
import si.peldero.common.models.common.KeyInputType
import si.peldero.facility.common.list.AbstractChildDataItem
import si.peldero.facility.questionnaires.questions.QuestionnaireFlexListAdapterData
import si.peldero.facility.questionnaires.questions.QuestionnaireQuestionsAdapter

data class MetaDataItem(
    val questionnaireId: Long,
    val metaId: Long,
    var titleText: String?,
    var iconRes: Int,
    val inputType: KeyInputType,
    var state: String,
    private var onClickListener: QuestionnaireQuestionsAdapter.OnClickListener,
    override var sortOrder: Long,
    override val viewType: Int,
    // The shown value: a changed value makes the item differ, so its row is bound again.
    var valueText: String? = null
) : AbstractChildDataItem(), QuestionnaireFlexListAdapterData.Header {

    /**
     * A meta field carries no question answer, so it never holds back confirming.
     */
    override val enabled: Boolean? get() = true

    companion object {
        fun newItem(meta: Meta, answeredMeta: AnsweredMeta, adapter: QuestionnaireQuestionsAdapter): MetaDataItem {
            // This runs before displayText is read below, so the shown text is taken after this
            // step.
            answeredMeta.transformCalendarToValue()
            return MetaDataItem(
                questionnaireId = meta.questionnaireId,
                metaId = answeredMeta.metaId,
                titleText = meta.langTitles.get(adapter.languageId),
                iconRes = meta.getIconResId(),
                inputType = answeredMeta.inputType,
                state = "STATE_NORMAL",
                valueText = answeredMeta.displayText,
                onClickListener = adapter.onClickListener,
                sortOrder = meta.order,
                // View type per input type
                viewType = when (answeredMeta.inputType) {
                    // For example, a DATE answer gets view type 7, and any input type not listed
                    // gets 0.
                    KeyInputType.TEXT_SINGLE -> 4
                    KeyInputType.TEXT_MULTI -> 5
                    KeyInputType.NUMBER -> 6
                    KeyInputType.DATE -> 7
                    KeyInputType.TIME -> 8
                    KeyInputType.DATETIME -> 9
                    else -> 0
                }
            )
        }
    }

    /**
     * The data-class copy is shallow: it shares the listener and strings, but later var changes on
     * this item do not reach it.
     */
    override fun copyData(): MetaDataItem {
        return copy()
    }

    /**
     * Search matches only the title; a null title gives no search values, so the row matches no
     * query.
     */
    override fun getSearchValues(): List<String> = listOfNotNull(titleText)

    /**
     * This changes the item and returns it. The ids, inputType and viewType stay as first built,
     * so a changed input type is not picked up here.
     */
    fun updateItem(
        meta: Meta,
        answeredMeta: AnsweredMeta,
        adapter: QuestionnaireQuestionsAdapter
    ): MetaDataItem {
        answeredMeta.transformCalendarToValue()
        titleText = meta.langTitles[adapter.languageId]
        iconRes = meta.getIconResId()
        // Any edit mode recorded on the item is dropped.
        state = "STATE_NORMAL"
        valueText = answeredMeta.displayText
        onClickListener = adapter.onClickListener
        sortOrder = meta.order
        return this
    }

    /**
     * A tap reports the input type, so the listener can pick an editor for it.
     */
    fun invokeClickListener() {
        onClickListener.onMetaClicked(questionnaireId, metaId, inputType)
    }

    fun invokeActionListener(value: String) {
        onClickListener.onMetaActionClicked(questionnaireId, metaId, value)
    }

    fun invokeValueChangedListener(value: String) {
        onClickListener.onMetaValueChanged(questionnaireId, metaId, value)
    }

}
