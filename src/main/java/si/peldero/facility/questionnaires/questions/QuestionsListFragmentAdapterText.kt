package si.peldero.facility.questionnaires.questions

/**
 * Returns null when no answered meta exists for this questionnaire and meta id.
 */
private object QuestionsListFragmentAdapterText : (Long, Long) -> String? {
    override fun invoke(questionnaireId: Long, metaId: Long): String? {
        val current = AnsweredQuestionnairesDataHolder.getAnsweredMeta(questionnaireId, metaId)
        return current?.displayText
    }
}
