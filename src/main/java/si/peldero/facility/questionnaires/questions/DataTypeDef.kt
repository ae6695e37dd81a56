package si.peldero.facility.questionnaires.questions

/**
 * Data types of the responses shown inside a question row.
 */
object DataTypeDef {
    /**
     * A response that only describes the question and takes no answer.
     */
    const val DESCRIPTION_ITEM = 1
}
