/*
 * Holds the state of an answered audit questionnaire and reports how it differs from an earlier
 * snapshot. copyDataModel keeps a copy to compare against, and dataChanges adds one bit flag per
 * differing field to a DataChanges result.
 */
package si.peldero.facility.questionnaires.audit

import com.google.firebase.Timestamp
import si.peldero.common.models.ChangedModel
import si.peldero.common.models.FlexUser
import si.peldero.common.models.common.DataChanges

data class AuditQuestionnaireData(
    val answeredQuestionnaireId: Long,
    val answeredQuestionnaireDocumentId: String,
    val created: Timestamp,
    val updated: Timestamp,
    val completed: Timestamp?,
    val countSatisfactory: Int,
    val countForScoring: Int,
    val showCount: Boolean,
    val isEditable: Boolean,
    val flexUser: FlexUser?)
    : ChangedModel<AuditQuestionnaireData>
{

    /**
     * Data class copy is shallow, so the copy shares the Timestamp and FlexUser references.
     */
    override fun copyDataModel() = copy()

    /**
     * With null data every field is reported except completed and flexUser when they are null
     * themselves, since null equals null. If only updated differs, the result holds just flag 8.
     */
    override fun dataChanges(data: AuditQuestionnaireData?): DataChanges {
        return DataChanges().run {
            if (answeredQuestionnaireId != data?.answeredQuestionnaireId) withChange(CHANGE_ANSWERED_QUESTIONNAIRE_ID)
            if (answeredQuestionnaireDocumentId != data?.answeredQuestionnaireDocumentId) withChange(CHANGE_ANSWERED_QUESTIONNAIRE_DOCUMENT_ID)
            // Timestamps are compared by whole seconds only, so values that differ only below one
            // second count as unchanged.
            if (created.seconds != data?.created?.seconds) withChange(CHANGE_CREATED_DATE)
            if (updated.seconds != data?.updated?.seconds) withChange(CHANGE_UPDATED_DATE)
            if (completed?.seconds != data?.completed?.seconds) withChange(CHANGE_COMPLETED_DATE)
            if (countSatisfactory != data?.countSatisfactory) withChange(CHANGE_COUNT_SATISFACTORY)
            if (countForScoring != data?.countForScoring) withChange(CHANGE_COUNT_FOR_SCORING)
            if (isEditable != data?.isEditable) withChange(CHANGE_EDITABLE)
            // Uses FlexUser equality.
            if (flexUser != data?.flexUser) withChange(CHANGE_USER)
            this
        }
    }

    companion object {
        /**
         * Each flag is a distinct power of two, so flags can be combined without overlap.
         */
        private val CHANGE_ANSWERED_QUESTIONNAIRE_ID = DataChanges(1L)
        private val CHANGE_ANSWERED_QUESTIONNAIRE_DOCUMENT_ID = DataChanges(2L)
        private val CHANGE_CREATED_DATE = DataChanges(4L)
        private val CHANGE_UPDATED_DATE = DataChanges(8L)
        private val CHANGE_COMPLETED_DATE = DataChanges(16L)
        private val CHANGE_COUNT_FOR_SCORING = DataChanges(32L)
        private val CHANGE_COUNT_SATISFACTORY = DataChanges(64L)
        private val CHANGE_EDITABLE = DataChanges(128L)
        private val CHANGE_USER = DataChanges(256L)
    }
}
