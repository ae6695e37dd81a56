/*
 * Handles an item callback by having the fragment's adapter update its summary item for the
 * fragment's questionnaire.
 */
package si.peldero.facility.questionnaires.questions

import si.peldero.facility.common.list.AbstractChildDataItem

internal class AdapterItemLambda(
    private val fragment: QuestionsListFragment,
    clickDelay: Long,
    clickTimer: Long
) : (AbstractChildDataItem) -> Unit {
    override fun invoke(item: AbstractChildDataItem) {
        // The trailing block, not this method, calls notifyConfirmButton.
        fragment.adapter.updateSummaryItem(fragment.questionnaireId) {
            fragment.notifyConfirmButton()
        }
    }
}
