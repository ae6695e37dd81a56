/*
 * Shows a dialog listing the response set items passed in its arguments and reports the one the
 * user picks. Each row is tagged with its item's id, and a click finds the item with that id and
 * hands it, with the questionnaire and question ids, to the parent fragment or else the host
 * activity. The dialog then closes. Arguments come from generateArgs, and a missing or empty list
 * closes the dialog as soon as its view is created.
 */
package si.peldero.facility.questionnaires.add.question.dialog.response

import android.os.Bundle
import android.view.View

import si.peldero.common.models.QuestionnaireResponseSetItem
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogAdapter
import si.peldero.facility.common.dialog.base.BaseDialogDataItem

class QuestionResponseDialog: FlexDialogNew() {
    override val titleResId = R.string.report_response
    override val adapter: BaseDialogAdapter = BaseDialogAdapter({ item ->
        responseList?.find { it.id.toString() == item.tag }?.also {
            val clickListener: ClickListener? = (parentFragment as? ClickListener) ?: (activity as? ClickListener)
            clickListener?.onResponseChanged(questionnaireId, questionId, it)
        }
        onDismiss()
    })

    /**
     * These getters read the arguments on every access. requireArguments throws if the dialog was
     * shown without an arguments bundle.
     */
    private val questionnaireId get() = requireArguments().getLong(KEY_QUESTIONNAIRE_ID)
    private val questionId get() = requireArguments().getLong(KEY_QUESTION_ID)
    private val responseList get() = requireArguments().getParcelableArrayList<QuestionnaireResponseSetItem>(KEY_RESPONSE_LIST)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        responseList?.takeIf { it.isNotEmpty() }?.also {
            adapter.initDialogItems { it.map { item -> BaseDialogDataItem(item.id.toString(), item.title) } }
        } ?: run { onDismiss() }
    }

    companion object {
        private const val KEY_QUESTIONNAIRE_ID = "questionnaire_id"
        private const val KEY_QUESTION_ID = "question_id"
        private const val KEY_RESPONSE_LIST = "response_list"

        fun generateArgs(
            questionnaireId: Long,
            questionId: Long,
            responseList: List<QuestionnaireResponseSetItem>?
        ) = Bundle().apply {
            putLong(KEY_QUESTIONNAIRE_ID, questionnaireId)
            putLong(KEY_QUESTION_ID, questionId)
            // A null list leaves the key absent, so responseList returns null and the dialog
            // closes itself.
            responseList?.also { putParcelableArrayList(KEY_RESPONSE_LIST, ArrayList(it)) }
        }
    }

    interface ClickListener {
        fun onResponseChanged(questionnaireId: Long, questionId: Long, responseItem: QuestionnaireResponseSetItem)
    }
}
