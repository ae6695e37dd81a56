package si.peldero.facility.questionnaires.questions

import si.peldero.common.models.common.KeyInputType

/**
 * Called when the value of an answered meta is changed.
 *
 * The value is stored on the answered meta only for input types that take a typed value.
 */
internal suspend fun QuestionsListFragment.setMetaValue(
    questionnaireId: Long,
    metaId: Long,
    value: String
) {
    val answeredMeta = AnsweredQuestionnairesDataHolder.getAnsweredMeta(questionnaireId, metaId) ?: return

    // The meta's own stored input type decides this. Values for any other type are dropped without
    // notice.
    when (answeredMeta.inputType) {
        KeyInputType.TEXT,
        KeyInputType.INT,
        KeyInputType.FLOAT -> {
            answeredMeta.value = value
        }
        else -> Unit
    }
}
