/*
 * Defines the view side of the questionnaire reference screen: full lists, errors, and batches of
 * per-item changes carrying an id, a change type and an optional object.
 */
package si.peldero.facility.questionnaires.referenceQuestionnairse

import si.peldero.network.api.ChangeType
import si.peldero.network.mvp.MvpView

interface QuestionnairesReferenceContract {

    class ChangedObjectIdentifier<T>(val identifier: Long, val changeType: ChangeType, val changedObject: T?)

    interface View : MvpView {

        fun showData(data: List<QuestionnaireReferenceDataItem>)
        fun showError(error: Throwable)
        fun batchDataChanges(dataItemChanges: List<ChangedObjectIdentifier<QuestionnaireReferenceDataItem>>)
    }

}
