/*
 * Builds and refreshes the rows of a searchable list, each tying a space, user or id/title pair to
 * the answers recorded for one questionnaire. The three companion factories create an item from
 * its source and then call updateAnsweredQuestionnaires, which turns an answer list into three
 * localized labels: last inspection, draft count and completed count. updateItem and copyData let
 * the list adapter move new text into an existing row or take a snapshot of one.
 */
package si.peldero.facility.questionnaires.referenceQuestionnairse

import android.content.Context

import kotlin.Pair

import si.peldero.common.models.FlexUser
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.models.Space
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.formatDateTime
import si.peldero.facility.util.getFullName

/**
 * The id is passed to DataItem. The three status labels stay null until
 * updateAnsweredQuestionnaires runs.
 */
data class QuestionnaireReferenceDataItem(val id: Long,
                                          var titleText: String?,
                                          var lastInspectionText: String? = null,
                                          var draftText: String? = null,
                                          var completedText: String? = null) : FlexListAdapter.DataItem(id) {

	/**
	 * Only the title is offered for search, and a null title adds no search value.
	 */
	override fun getSearchValues(): List<String> = listOfNotNull(titleText)

	/**
	 * Copies the four text fields from another item but keeps this item's id, and returns this so
	 * the call can be chained.
	 */
	fun updateItem(dataItem: QuestionnaireReferenceDataItem): QuestionnaireReferenceDataItem {
		titleText = dataItem.titleText
		lastInspectionText = dataItem.lastInspectionText
		draftText = dataItem.draftText
		completedText = dataItem.completedText
		return this
	}

	/**
	 * The data class copy holds a Long and Strings, so later updates to this item's text fields do
	 * not change the copy.
	 */
	override fun copyData(): QuestionnaireReferenceDataItem = this.copy()

	fun updateAnsweredQuestionnaires(context: Context, answeredQuestionnaires: List<QuestionnairesAnswered>?) {
		// Only the last element of the list decides the inspection label, not the newest completed
		// answer anywhere in it.
		val lastQuestionnaire = answeredQuestionnaires?.lastOrNull()
		val completed = if (answeredQuestionnaires != null && lastQuestionnaire != null) lastQuestionnaire.completed else null
		lastInspectionText = if (completed != null) {
			String.format("%s: %s", TranslationUtil.getString(context, R.string.last_inspection), completed.formatDateTime(context))
		} else {
			TranslationUtil.getString(context, R.string.not_inspected)
		}
		var draftCount = 0
		var completedCount = 0
		// Example: answers with completed set, set, null give draftCount 1 and completedCount 2,
		// and the label reads not inspected because the last entry is unfinished. A null or empty
		// list gives 0 and 0.
		answeredQuestionnaires?.forEach { if (it.completed != null) completedCount++ else draftCount++ }
		draftText = String.format("%s %s", draftCount, TranslationUtil.getString(context, R.string.draft))
		completedText = String.format("%s %s", completedCount, TranslationUtil.getString(context, R.string.completed))
	}


	companion object {
		fun fromSpace(context: Context, space: Space, languageId: String, answeredQuestionnaires: List<QuestionnairesAnswered>?): QuestionnaireReferenceDataItem {
			// The title comes from the space's translations for languageId and is null when that
			// language is missing. The return inside apply exits fromSpace itself.
			return QuestionnaireReferenceDataItem(space.id, space.lang_title?.get(languageId)).apply {
				updateAnsweredQuestionnaires(context, answeredQuestionnaires)
				return this
			}
		}

		fun fromUser(context: Context, user: FlexUser, answeredQuestionnaires: List<QuestionnairesAnswered>?): QuestionnaireReferenceDataItem {
			return QuestionnaireReferenceDataItem(user.id, user.getFullName(context)).apply {
				updateAnsweredQuestionnaires(context, answeredQuestionnaires)
				return this
			}
		}

		fun fromPair(context: Context, pair: Pair<Long, String?>, answeredQuestionnaires: List<QuestionnairesAnswered>?): QuestionnaireReferenceDataItem {
			return QuestionnaireReferenceDataItem(pair.first, pair.second).apply {
				updateAnsweredQuestionnaires(context, answeredQuestionnaires)
				return this
			}
		}
	}
}
