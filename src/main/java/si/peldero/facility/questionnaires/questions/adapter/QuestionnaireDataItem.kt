/*
 * Header item for one questionnaire in an expandable list, built through newItem from a
 * Questionnaires model. The title is chosen by the adapter's language id. The item starts
 * expanded, with view type 1, and takes its sort order from the questionnaire.
 */
package si.peldero.facility.questionnaires.questions.adapter

import si.peldero.common.models.Questionnaires
import si.peldero.facility.common.list.AbstractParentDataItem
import si.peldero.facility.questionnaires.questions.QuestionnaireFlexListAdapterData
import si.peldero.facility.questionnaires.questions.QuestionnaireQuestionsAdapter

/**
 * Questionnaire (parent) data item
 */
data class QuestionnaireDataItem(
        private val questionnaireDocumentId: Long,
        val questionnaireId: Long,
        val titleText: String?,
        val isAutoExpandable: Boolean = true,
        val onClickListener: (QuestionnaireDataItem, QuestionnaireViewHolder) -> Unit,
        override var isExpanded: Boolean = true,
        override val viewType: Int = 1,
        override val sortOrder: Int
) : AbstractParentDataItem(), QuestionnaireFlexListAdapterData.Header {

    /**
     * Questionnaire headers are always reported as enabled.
     */
    override val enabled: Boolean? get() = true

    companion object {
        fun newItem(
                questionnaire: Questionnaires,
                adapter: QuestionnaireQuestionsAdapter,
                onClickListener: (QuestionnaireDataItem, QuestionnaireViewHolder) -> Unit
        ): QuestionnaireDataItem = QuestionnaireDataItem(
                questionnaireDocumentId = questionnaire.documentId,
                questionnaireId = questionnaire.id,
                titleText = questionnaire.langTitles[adapter.languageId],
                onClickListener = onClickListener,
                sortOrder = questionnaire.order
        )
    }

    /**
     * A null title gives an empty list.
     */
    override fun getSearchValues(): List<String> = listOfNotNull(titleText)

    /**
     * The data-class copy carries over the current isExpanded value and the same listener
     * reference.
     */
    override fun copyData(): QuestionnaireDataItem = copy()
}
