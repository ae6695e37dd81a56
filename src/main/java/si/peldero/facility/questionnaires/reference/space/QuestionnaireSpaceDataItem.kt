/*
 * List row for one questionnaire in a space, keyed by questionnaireId, showing its translated
 * title, the last inspection time and how many of its answered records are drafts or completed.
 * new and the Context-taking updateItem both read the title and order from the questionnaire. They
 * then call updateAnsweredQuestionnaires to turn the answered records into display strings. The
 * other updateItem copies those prepared strings from another row instead.
 */
package si.peldero.facility.questionnaires.reference.space

import android.content.Context
import si.peldero.common.models.Questionnaires
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.formatDateTime

data class QuestionnaireSpaceDataItem(
    val questionnaireId: Long,
    var titleText: String?,
    var lastInspectionText: String? = null,
    var draftText: String? = null,
    var completedText: String? = null,
    var order: Int = 0

) : FlexListAdapter.DataItem(questionnaireId) {

    fun updateItem(context: Context, questionnaires: Questionnaires, languageId: String, list: List<QuestionnairesAnswered>?): QuestionnaireSpaceDataItem {
        // A language with no title entry leaves titleText null, and getSearchValues then returns
        // an empty list.
        this.titleText = questionnaires.langTitles[languageId]
        this.order = questionnaires.order
        updateAnsweredQuestionnaires(context, list)
        return this
    }

    /**
     * Copies only the display fields; questionnaireId, fixed at construction, is left as it is.
     */
    fun updateItem(dataItem: QuestionnaireSpaceDataItem): QuestionnaireSpaceDataItem {
        this.titleText = dataItem.titleText
        this.lastInspectionText = dataItem.lastInspectionText
        this.draftText = dataItem.draftText
        this.completedText = dataItem.completedText
        this.order = dataItem.order
        return this
    }

    override fun copyData() = copy()

    override fun getSearchValues() = listOfNotNull(titleText)

    fun updateAnsweredQuestionnaires(context: Context, list: List<QuestionnairesAnswered>?) {
        // The latest completion time among completed entries counts as the last inspection.
        // If no entry is completed, "not inspected" is shown.
        val latest = list?.mapNotNull { it.completed }?.maxOrNull()
        // A null or empty list, or one with no completed entries, takes the not-inspected branch.
        lastInspectionText = if (latest != null) {
            String.format("%s: %s", TranslationUtil.getString(context, R.string.last_inspection), latest.formatDateTime(context))
        } else {
            TranslationUtil.getString(context, R.string.not_inspected)
        }

        // A record with no completion time counts as a draft. For example, completion times null,
        // t1 and t2 give draft count 1 and completed count 2, each followed by the translated
        // word. A null list gives 0 for both.
        var draftCount = 0
        var completedCount = 0
        list?.forEach { if (it.completed == null) { draftCount++ } else { completedCount++ } }
        draftText = "$draftCount ${TranslationUtil.getString(context, R.string.draft)}"
        completedText = "$completedCount ${TranslationUtil.getString(context, R.string.completed)}"
    }

    companion object {
        fun new(context: Context, questionnaires: Questionnaires, languageId: String, list: List<QuestionnairesAnswered>?): QuestionnaireSpaceDataItem {
            val item = QuestionnaireSpaceDataItem(
                questionnaireId = questionnaires.id,
                titleText = questionnaires.langTitles[languageId],
                order = questionnaires.order
            )
            item.updateAnsweredQuestionnaires(context, list)
            return item
        }
    }
}
