/*
 * Declares the view methods of the questionnaire space screen and the record that carries single
 * list changes to it.
 */
package si.peldero.facility.questionnaires.reference.space

import si.peldero.network.api.ChangeType
import si.peldero.network.mvp.MvpView

interface QuestionnairesSpaceContract {
    /**
     * changedObject may be null, and removals use only identifier.
     */
    class ChangedObjectIdentifier<T>(
        val identifier: Long,
        val changeType: ChangeType,
        val changedObject: T?
    )

    interface View : MvpView {
        fun showData(items: List<QuestionnaireSpaceDataItem>)
        fun batchDataChanges(dataItemChanges: List<ChangedObjectIdentifier<QuestionnaireSpaceDataItem>>)
        fun showError(error: Throwable)
    }
}
