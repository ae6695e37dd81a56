/*
 * Gives the questions list rows the small shape that completeness counting reads: header rows,
 * question rows with their response groups and answer, and the answer parts each question may
 * require.
 */
package si.peldero.facility.questionnaires.questions

/**
 * The rows of the questions list as the confirm button counts them: rows without an answer of
 * their own ([Header]) and question rows ([QuestionData]).
 */
interface QuestionnaireFlexListAdapterData {

    /**
     * A row that carries no answer: questionnaire title, summary or meta field. Enabled ones count
     * as complete.
     */
    interface Header : QuestionnaireFlexListAdapterData {
        /**
         * Nullable here, unlike the non-null enabled of QuestionData.
         */
        val enabled: Boolean?
    }

    /**
     * A question row; it counts as complete once its answer is.
     */
    interface QuestionData : QuestionnaireFlexListAdapterData {
        val enabled: Boolean

        /**
         * Response groups shown inside the row.
         */
        val responses: List<ResponseGroup>

        fun getAnswer(): QuestionAnswer?
    }

    class ResponseGroup(val responses: List<Response>)

    /**
     * dataType takes the DataTypeDef values, such as DESCRIPTION_ITEM for a response that takes no
     * answer.
     */
    class Response(val dataType: Int, val displayed: Boolean)

    /**
     * The parts of an answer the completeness check reads. Each has* flag says the question asks
     * for that part as well.
     */
    class QuestionAnswer(
        val answer: String?,
        val isNa: Boolean = false,
        val hasDoseNumber: Boolean = false,
        val doseChecked: String? = null,
        val hasAdministrationDate: Boolean = false,
        val administrationDate: String? = null,
        val isDailyEvents: Boolean = false,
        val answerEntries: List<AnswerEntry>? = null,
        val hasDate: Boolean = false,
        val date: String? = null,
        val hasTime: Boolean = false,
        val time: String? = null
    )

    /**
     * One entry of a multi-entry answer, listed in QuestionAnswer.answerEntries; timePeriod may be
     * null.
     */
    class AnswerEntry(val timePeriod: String?)
}
