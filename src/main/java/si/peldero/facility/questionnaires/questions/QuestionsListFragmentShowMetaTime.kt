package si.peldero.facility.questionnaires.questions

import androidx.fragment.app.FragmentActivity
import si.peldero.common.models.AnsweredMeta

private suspend fun QuestionsListFragment.showMetaTime(context: FragmentActivity, answeredMeta: AnsweredMeta, questionnaireId: Long, metaId: Long) {
    // The item is updated before the dialog opens and again when its callback runs.
    updateAdapterMetaItem(questionnaireId, metaId)
    showTimeDialog(context, answeredMeta) {
        updateAdapterMetaItem(questionnaireId, metaId)
    }
}
