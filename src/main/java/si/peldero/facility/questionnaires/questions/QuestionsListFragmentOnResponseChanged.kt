package si.peldero.facility.questionnaires.questions

import si.peldero.common.models.QuestionnaireResponseSetItem
import si.peldero.common.utils.withMainContext

/**
 * Called when question response is changed.
 */
internal suspend fun QuestionsListFragment.onResponseChangedSuspend(
    questionnaireId: Long,
    questionId: Long,
    response: QuestionnaireResponseSetItem?
) {
    // With no stored answer, the response is discarded and nothing refreshes. A null response is
    // stored as given.
    AnsweredQuestionnairesDataHolder.getAnswer(questionnaireId, questionId)?.let {
        it.response = response
        withMainContext { updateAdapterQuestionItem(questionnaireId, questionId) }
    }
}
