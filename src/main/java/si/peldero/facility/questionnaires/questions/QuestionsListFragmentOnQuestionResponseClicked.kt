package si.peldero.facility.questionnaires.questions

import com.google.firebase.crashlytics.FirebaseCrashlytics
import si.peldero.facility.questionnaires.add.question.dialog.response.QuestionResponseDialog
import androidx.fragment.app.DialogFragment
import si.peldero.common.utils.withMainContext

/**
 * Called when an inspection question is clicked.
 *
 * Interaction depends on the question input type:
 *      - Select (opens the response dialog)
 *      - Checkbox (toggles the answer checkbox)
 *
 * @param questionnaireId unique questionnaire answer instance id.
 * @param questionId unique question id.
 */
internal suspend fun QuestionsListFragment.onQuestionResponseClickedSuspend(
    questionnaireId: Long,
    questionId: Long
) {
    val question = AnsweredQuestionnairesDataHolder.getQuestion(questionnaireId, questionId) ?: return

    when (question.inputType) {
        KeyInputType.SELECT -> withMainContext {
            val fragment = this@onQuestionResponseClickedSuspend
            val fragmentManager = fragment.childFragmentManager

            // FragmentManager refuses to show a dialog after state is saved, so that case is
            // reported to Crashlytics and no dialog is shown.
            if (!fragment.isStateSaved) {
                val args = QuestionResponseDialog.generateArgs(question.questionnaireId, question.id, question.getResponseSetItems())
                // Reusing any dialog already under this tag, and skipping show when it is added,
                // keeps repeated clicks from stacking dialogs.
                val dialog = fragmentManager.findFragmentByTag("question_response_dialog") as? DialogFragment
                    ?: QuestionResponseDialog()

                if (!dialog.isAdded) {
                    dialog.arguments = args
                    dialog.show(fragmentManager, "question_response_dialog")
                }
            } else {
                FirebaseCrashlytics.getInstance()
                    .recordException(Throwable("Can not show dialog. Fragment state is saved. $fragment"))
            }
        }
        KeyInputType.CHECKBOX -> {
            // With no stored answer, the click does nothing.
            val answer = AnsweredQuestionnairesDataHolder.getAnswer(questionnaireId, questionId) ?: return
            answer.toggleCheckbox()
            // The answer is toggled first, so the refreshed item shows the new state.
            withMainContext { updateAdapterQuestionItem(questionnaireId, questionId) }
        }
        else -> Unit
    }
}
