package si.peldero.facility.questionnaires.questions

import si.peldero.common.models.common.KeyInputType
import si.peldero.common.utils.withMainContext

private suspend fun QuestionsListFragment.applyMetaAction(questionnaireId: Long, metaId: Long, value: String) {
    // Returns without changes when no answered meta exists for these ids.
    val answeredMeta = AnsweredQuestionnairesDataHolder.getAnsweredMeta(questionnaireId, metaId) ?: return
    // Only text and number inputs take the raw string; other input types are ignored.
    when(answeredMeta.inputType) {
        KeyInputType.TEXT_SINGLE,
        KeyInputType.TEXT_MULTI,
        KeyInputType.NUMBER ->  {
            answeredMeta.value = value
            // The adapter item update runs on the main context.
            withMainContext { updateAdapterMetaItem(questionnaireId, metaId) }
        }
        else -> Unit
    }
}
