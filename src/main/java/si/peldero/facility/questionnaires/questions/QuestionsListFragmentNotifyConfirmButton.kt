package si.peldero.facility.questionnaires.questions

private class QuestionsListFragmentNotifyConfirmButton(
    private val fragment: QuestionsListFragment,
    private val isSearchOpen: Boolean
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Without an answered document confirming is always allowed; an existing one needs a draft, changes or pending file removals.
        val canMutateData = !isSearchOpen && fragment.questionnaireAnsweredDocumentId?.let {
            AnsweredQuestionnairesDataHolder.run {
                isDraft || hasChanges() || fileRequestTrash.isNotEmpty()
            }
        } ?: true

        // Confirming runs before popping the back stack; both are skipped while the fragment has
        // no activity.
        if (canMutateData) fragment.confirmButton?.setOnClickListener { fragment.activity?.let { fragment.onConfirmClicked(it); fragment.parentFragmentManager.popBackStack() } }
        else fragment.confirmButton?.setOnClickListener(null)

        return canMutateData
    }
}
