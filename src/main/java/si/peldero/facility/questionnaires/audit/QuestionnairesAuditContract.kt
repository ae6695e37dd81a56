/*
 * Declares the callbacks through which the audit presenter delivers a full answered-questionnaire
 * list, incremental changes or a load error to its view.
 */
package si.peldero.facility.questionnaires.audit

import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.mvp.MvpView

interface QuestionnairesAuditContract {

    interface View : MvpView {
        fun showAnswersQuestionnaires(auditQuestionnaireDataList: List<AuditQuestionnaireData>)
        fun batchDataChanges(dataList: List<ChangedObjectReference<AuditQuestionnaireData>>)
        fun showError(errorMessage: Throwable)
    }
}
