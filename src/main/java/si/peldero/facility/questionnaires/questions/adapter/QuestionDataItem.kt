/*
 * Holds the display state of one question row in the questionnaire list. It is built with newItem,
 * or refreshed in place with updateItem, from a Question, its Answer and any pending file
 * requests, using the adapter's language id, last-audit prefix and click listener. The current
 * answer is not stored here; getAnswer reads it from AnsweredQuestionnairesDataHolder on each
 * call. Row taps and response taps go to the adapter's listener, each carrying this item's
 * questionnaire id and question id.
 */
package si.peldero.facility.questionnaires.questions.adapter

import android.content.Context

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import si.peldero.common.models.Answer
import si.peldero.common.models.Question
import si.peldero.facility.common.list.AbstractChildDataItem
import si.peldero.facility.questionnaires.questions.AnsweredQuestionnairesDataHolder
import si.peldero.facility.questionnaires.questions.QuestionnaireFlexListAdapterData
import si.peldero.facility.questionnaires.questions.QuestionnaireQuestionsAdapter
import si.peldero.network.upload.FileRequestData

/**
 * Because most fields are vars of a data class, updateItem changes equals and hashCode of an
 * existing instance. sortOrder defaults to questionId, but both newItem and updateItem overwrite
 * it with question.order.
 */
data class QuestionDataItem(
    val questionnaireId: Long,
    val questionId: Long,
    var titleText: String?,
    var lastAuditText: String?,
    var consequenceText: String?,
    var hasComment: Boolean,
    var hasSeverity: Boolean,
    var hasUserFile: Boolean,
    var iconTitle: String?,
    @DrawableRes
    var responseIconRes: Int,
    @ColorRes
    var responseIconTintRes: Int,
    @ColorRes
    var responseIconBgTintRes: Int,
    var onClickListener: QuestionnaireQuestionsAdapter.OnClickListener,
    override var sortOrder: Long = questionId,
    override val viewType: Int = 2,
) : AbstractChildDataItem(), QuestionnaireFlexListAdapterData.QuestionData {

    /**
     * Question rows are never disabled.
     */
    override val enabled: Boolean get() = true

    /**
     * The response is a button that opens a dialog, so no responses are shown inside the row.
     */
    override val responses: List<QuestionnaireFlexListAdapterData.ResponseGroup> get() = emptyList()

    /**
     * The stored answer's value is the answer text; a blank value means the question is still
     * unanswered.
     */
    override fun getAnswer(): QuestionnaireFlexListAdapterData.QuestionAnswer? =
        AnsweredQuestionnairesDataHolder.getAnswer(questionnaireId, questionId)
            ?.let { QuestionnaireFlexListAdapterData.QuestionAnswer(answer = it.value) }
    /**
     * copy() is shallow: the listener object is shared, but the var fields are snapshotted, so a
     * later updateItem on this item does not change the copy.
     */
    override fun copyData(): QuestionDataItem {
        return copy()
    }

    /**
     * Null texts are dropped. For example, a question with no last audit and no icon title is
     * searched by its title only.
     */
    override fun getSearchValues(): List<String> = listOfNotNull(
        titleText, lastAuditText, consequenceText, iconTitle
    )

    /**
     * Mutates and returns this same instance rather than a new one. questionnaireId and questionId
     * are vals, so they stay as newItem set them. Nothing checks that question and answer match
     * those ids.
     */
    fun updateItem(
        context: Context,
        question: Question,
        answer: Answer,
        fileRequestList: List<FileRequestData>,
        adapter: QuestionnaireQuestionsAdapter
    ): QuestionDataItem {
        // The title is null when langTitles is null or has no entry for the adapter's language id.
        this.titleText = question.langTitles?.get(adapter.languageId)
        val lastAuditText = answer.getLastAuditText(context)
        // With prefix P and audit text T the row shows "P: T"; when there is no audit text, no
        // prefix is shown either.
        this.lastAuditText = if (lastAuditText == null) null else String.format(
            "%s: %s",
            adapter.lastAuditPrefix,
            lastAuditText
        )
        // The consequence text is always cleared, whatever it held before.
        this.consequenceText = null
        this.hasComment = !answer.comment.isNullOrBlank()
        // The severity flag is set only when the answer's mapped severity differs from
        // Question.DEFAULT_SEVERITY.
        this.hasSeverity =
            answer.mapSeverity() != Question.DEFAULT_SEVERITY
        // The file flag is set by either stored photo files or pending file requests, so a file
        // still uploading counts too.
        this.hasUserFile = answer.photoFiles.isNotEmpty() || fileRequestList.isNotEmpty()
        this.iconTitle = answer.getIconTitle(context)
        this.responseIconRes = answer.iconResId
        this.responseIconTintRes = answer.iconTintRes
        this.responseIconBgTintRes = answer.iconBgTintRes
        this.onClickListener = adapter.onClickListener
        this.sortOrder = question.order
        return this
    }

    /**
     * A row tap and a response tap go to two separate listener methods, which lets the adapter
     * open the question or its response dialog.
     */
    fun invokeClickListener() {
        onClickListener.onQuestionClicked(questionnaireId, questionId)
    }

    fun invokeActionListener() {
        onClickListener.onQuestionResponseClicked(questionnaireId, questionId)
    }

    companion object {
        /**
         * Derives each field exactly as updateItem does, except that it creates a new instance; a
         * change to one derivation must be made in both. The questionnaire id comes from the
         * question and the question id from the answer.
         */
        fun newItem(
            context: Context,
            question: Question,
            answer: Answer,
            fileRequestList: List<FileRequestData>,
            adapter: QuestionnaireQuestionsAdapter,
        ): QuestionDataItem {
            val lastAuditText = answer.getLastAuditText(context)
            return QuestionDataItem(
                questionnaireId = question.questionnaireId,
                questionId = answer.questionId,
                titleText = question.langTitles?.get(adapter.languageId),
                lastAuditText = lastAuditText?.let { String.format(
                    "%s: %s",
                    adapter.lastAuditPrefix,
                    it
                )},
                consequenceText = null,
                hasComment = !answer.comment.isNullOrBlank(),
                hasSeverity = answer.mapSeverity() != Question.DEFAULT_SEVERITY,
                hasUserFile = answer.photoFiles.isNotEmpty() || fileRequestList.isNotEmpty(),
                iconTitle = answer.getIconTitle(context),
                responseIconRes = answer.iconResId,
                responseIconTintRes = answer.iconTintRes,
                responseIconBgTintRes = answer.iconBgTintRes,
                onClickListener = adapter.onClickListener,
                sortOrder = question.order
            )
        }
    }
}
