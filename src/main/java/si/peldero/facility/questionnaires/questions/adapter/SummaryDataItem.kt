/*
 * Header row for a questionnaire's question list that shows how many answers carry a comment, a
 * non-default severity or attached photos. The companion's newItem builds a row, and updateItem
 * refreshes an existing one in place. Both take the three counts from the shared countItems pass
 * over the answered questionnaires, and the comment text from the parent answered record. Clicks
 * go to the supplied onClickListener along with the row and its SummaryViewHolder.
 */
package si.peldero.facility.questionnaires.questions.adapter

import si.peldero.common.models.Question
import si.peldero.common.models.Questionnaires
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.facility.common.list.AbstractParentDataItem
import si.peldero.facility.questionnaires.questions.QuestionnaireFlexListAdapterData

data class SummaryDataItem(

    /**
     * Inspection comment
     */
    private var commentText: String?,
    var commentCount: Int,

    /**
     * Count of severity different from default.
     */
    var severityCount: Int,
    var filesCount: Int,
    var onClickListener: (item: SummaryDataItem, view: SummaryViewHolder) -> Unit,

    override val viewType: Int = 3,
    override var isExpanded: Boolean = true,
    var isAutoExpandable: Boolean = true,
    override var isSearchable: Boolean = false,
    override var sortOrder: Int = -1

) : AbstractParentDataItem(), QuestionnaireFlexListAdapterData.Header {

    override val enabled: Boolean? get() = true

    override fun getSearchValues(): List<String> = emptyList()

    /**
     * The generated data-class copy carries every constructor property, including the private
     * comment text and the same listener reference.
     */
    override fun copyData() = copy()

    /**
     * Mutates and returns this same instance rather than a copy. Only the comment is taken from
     * parentAnswered; its own answers are not counted.
     */
    fun updateItem(parentAnswered: QuestionnairesAnswered, answeredList: List<Pair<Questionnaires, QuestionnairesAnswered>>): SummaryDataItem {
        val (commentCount2, severityCount2, filesCount2) = countItems(answeredList)

        this.commentText = parentAnswered.comment
        this.commentCount = commentCount2
        this.severityCount = severityCount2
        this.filesCount = filesCount2
        return this
    }

    companion object {
        fun newItem(parentAnswered: QuestionnairesAnswered, answeredList: List<Pair<Questionnaires, QuestionnairesAnswered>>, onClickListener: (item: SummaryDataItem, view: SummaryViewHolder) -> Unit): SummaryDataItem {
            val (commentCount2, severityCount2, filesCount2) = countItems(answeredList)

            return SummaryDataItem(
                commentText = parentAnswered.comment,
                commentCount = commentCount2,
                severityCount = severityCount2,
                filesCount = filesCount2,
                onClickListener = onClickListener
            )
        }

        /**
         * Counts per answer, not per questionnaire, and one answer can raise several counters. For
         * example, two answers, one with a comment and photos and the other blank but with a
         * non-default severity, give (1, 1, 1). An empty list gives (0, 0, 0).
         */
        private fun countItems(answeredList: List<Pair<Questionnaires, QuestionnairesAnswered>>): Triple<Int, Int, Int> {
            var commentCount = 0
            var severityCount = 0
            var filesCount = 0
            answeredList.forEach {
                it.second.answers.forEach { answer ->
                    if (!answer.comment.isNullOrBlank()) { commentCount++ }
                    if (answer.mapSeverity() != Question.DEFAULT_SEVERITY) { severityCount++ }
                    if (answer.photoFiles.isNotEmpty()) { filesCount++ }
                }
            }
            return Triple(commentCount, severityCount, filesCount)
        }
    }
}
