package si.peldero.facility.questionnaires.questions

import androidx.fragment.app.FragmentActivity
import si.peldero.common.models.common.KeyInputType

/**
 * Called when an answered meta item is clicked.
 *
 * Opens a picker dialog for the meta value, chosen by the meta input type:
 *      - Date (date picker dialog)
 *      - Time (time picker dialog)
 *      - Datetime (date picker dialog, then time picker dialog)
 * Other input types are ignored.
 *
 * @param context the activity that hosts the fragment.
 * @param questionnaireId unique questionnaire answer instance id.
 * @param metaId unique meta id.
 * @param inputType input type of the meta.
 */
internal suspend fun QuestionsListFragment.onMetaClickedSuspend(
    context: FragmentActivity,
    questionnaireId: Long,
    metaId: Long,
    inputType: KeyInputType
) {
    // With no answered meta for these ids, no dialog opens and nothing is refreshed.
    val answeredMeta = AnsweredQuestionnairesDataHolder.getAnsweredMeta(questionnaireId, metaId) ?: return

    when (inputType) {
        KeyInputType.DATE -> showDateDialog(context, answeredMeta) {
            updateAdapterMetaItem(questionnaireId, metaId)
        }
        KeyInputType.TIME -> showTimeDialog(context, answeredMeta) {
            updateAdapterMetaItem(questionnaireId, metaId)
        }
        // The time dialog opens only from the date dialog's callback, and the item is refreshed
        // only from the time dialog's callback, so the refresh runs once, after both.
        KeyInputType.DATETIME -> showDateDialog(context, answeredMeta) {
            showTimeDialog(context, answeredMeta) {
                updateAdapterMetaItem(questionnaireId, metaId)
            }
        }
        else -> Unit
    }
}
