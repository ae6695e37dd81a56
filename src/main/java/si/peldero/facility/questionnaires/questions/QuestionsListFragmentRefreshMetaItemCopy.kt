package si.peldero.facility.questionnaires.questions

/**
 * Same effect as refreshMetaItem: only the adapter item for this meta is updated.
 */
private suspend fun QuestionsListFragment.refreshMetaItemCopy(questionnaireId: Long, metaId: Long) {
    updateAdapterMetaItem(questionnaireId, metaId)
}
