package si.peldero.facility.questionnaires.questions

/**
 * Updates the adapter item for this meta without changing its stored value.
 */
private suspend fun QuestionsListFragment.refreshMetaItem(questionnaireId: Long, metaId: Long) {
    updateAdapterMetaItem(questionnaireId, metaId)
}
