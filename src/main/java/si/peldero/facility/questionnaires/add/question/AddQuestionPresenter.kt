/*
 * Loads one question and its answer from AnsweredQuestionnairesDataHolder, lets the screen edit a
 * copy of that answer, and tracks the file uploads bound to the question. getQuestionAnswerData
 * runs on an IO coroutine and fills question, answerOriginal, answer and fileRequestList. Only
 * then does it call the view's showInitialItems on the main context, so the view should read these
 * fields after that callback. Upload actions go straight to UploadManager, and removed files and
 * requests are kept in local trash lists. saveState and restoreState keep the edited answer in
 * SharedPreferences as JSON, so edits survive activity recreation.
 */
package si.peldero.facility.questionnaires.add.question

import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.core.content.edit
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.Disposable
import si.peldero.common.models.Answer
import si.peldero.common.models.Bind
import si.peldero.common.models.Question
import si.peldero.common.models.common.PhotoFile
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.withMainContext
import si.peldero.facility.questionnaires.questions.AnsweredQuestionnairesDataHolder
import si.peldero.network.api.FacilityApi
import si.peldero.network.mvp.BasePresenter
import si.peldero.network.upload.FileRequestData
import si.peldero.network.upload.UploadManager

class AddQuestionPresenter(
    api: FacilityApi,
    val uploadManager: UploadManager,
    sharedPreferences: SharedPreferences
) : BasePresenter<AddQuestionContract.View>(api, sharedPreferences) {


    /**
     * Placeholder values until getQuestionAnswerData replaces them; if the holder returns null
     * they stay as these empty defaults.
     */
    var question: Question = Question()
    var answerOriginal: Answer = Answer()

    /**
     * Current Answer object. Is a copy of the original data and does not affect the original.
     */
    var answer: Answer = answerOriginal.copyDataModel()
    var fileRequestList = emptyList<FileRequestData>()

    // list of files removed from question
    private val fileTrash = mutableListOf<PhotoFile>()
    /**
     * Both trash lists only grow within this presenter and accept duplicates, since they are plain
     * lists.
     */
    private val fileRequestTrash = mutableListOf<FileRequestData>()

    fun addFilesToTrash(files: List<PhotoFile>): Boolean = fileTrash.addAll(files)

    fun addFileRequestsToTrash(fileRequestList: List<FileRequestData>): Boolean =
        fileRequestTrash.addAll(fileRequestList)

    /**
     * Returns a snapshot copy, so callers cannot change the presenter's trash list through it.
     */
    fun getTrashFiles(): List<PhotoFile> = fileTrash.toList()

    fun getTrashFileRequests(): List<FileRequestData> = fileRequestTrash.toList()

    fun getQuestionAnswerData(
        questionnaireId: Long,
        questionId: Long,
        savedInstanceState: Bundle?
    ) {
        launchOnIO {
            // The question is replaced only when the holder finds one, so a missing entry keeps
            // the previous value.
            AnsweredQuestionnairesDataHolder.getQuestion(questionnaireId, questionId)?.let {
                question = it
            }
            AnsweredQuestionnairesDataHolder.getAnswer(questionnaireId, questionId)?.let { answer ->
                this@AddQuestionPresenter.answerOriginal = answer
            }

            // restore the saved answer or work on a copy of the original
            answer = savedInstanceState?.let {
                // The Bundle is used only as a flag that the activity is being recreated; the data
                // itself comes from SharedPreferences. If nothing was saved, restoreState returns
                // null and a fresh copy of the original is used.
                restoreState()
            } ?: answerOriginal.copyDataModel()

            uploadManager.removeUploadedFiles(answer.userFiles)

            // find the answered questionnaire
            fileRequestList = AnsweredQuestionnairesDataHolder.answeredQuestionnaires.values.firstOrNull {
                // Takes the first answered questionnaire with a matching questionnaireId; if there
                // is none, fileRequestList becomes empty.
                it.questionnaireId == questionnaireId
            }?.let { questionnaireAnsweredData ->

                // prepare list of requests bound to this question
                getFileRequestData(questionnaireAnsweredData.documentReference.id).minus(
                    AnsweredQuestionnairesDataHolder.fileRequestTrash
                ).filter { request ->
                    val questionnaire = request.bindPart as? Bind.Questionnaire
                    // A request is kept only if it is bound to a questionnaire and one of its bind
                    // ids matches this answer's questionnaireAnsweredId and questionId, compared
                    // as strings. It also matches through the Firestore bind ids against the
                    // document reference id. Requests already in the holder's trash are removed
                    // first.
                    questionnaire?.bindIds?.any {
                        it.questionnaireAnsweredId == "${answer.questionnaireAnsweredId}"
                                && it.questionId == "${answer.questionId}"
                    } == true || questionnaire?.bindFirestoreIds?.any {
                        it.questionnaireAnsweredId == questionnaireAnsweredData.documentReferenceId
                                && it.questionId == "${answer.questionId}"
                    } == true
                }
            } ?: emptyList()

            val questionTypes = mutableListOf(QuestionnaireInputType.Severity)

            // add comment if it exists
            answer.comment?.let {
                if (it.isNotBlank()) {
                    questionTypes.add(QuestionnaireInputType.Comment)
                }
            }

            // add attachments if they exist
            answer.photoFiles?.let {
                if (it.isNotEmpty()) {
                    questionTypes.add(QuestionnaireInputType.Attachments)
                }
            }

            // Runs after all fields are set, on the main thread, because the view touches UI.
            withMainContext { mvpView?.showInitialItems() }
        }
    }

    fun checkFileUris() {
        uploadManager.checkFileUris()
    }

    fun subscribeToChanges(fileUri: Uri, block: (FileRequestData) -> Unit): Disposable =
        uploadManager.subscribeToChanges(fileUri, block)

    fun getFileRequestData(documentRefId: String): List<FileRequestData> =
        uploadManager.getFileRequestData(documentRefId)

    fun removeRequestData(fileRequestData: FileRequestData) {
        uploadManager.removeRequestData(fileRequestData)
    }

    /**
     * A user-initiated retry is requested.
     */
    fun retryFileUpload(fileRequestData: FileRequestData) {
        // Marks the attempt as USER_RETRY so UploadManager can tell it apart from other attempts.
        uploadManager.upload(fileRequestData, FileRequestData.Attempt.Type.USER_RETRY)
    }

    companion object {
        private const val PREF_ANSWERED_QUESTION_SAVED_STATE = "pref_answered_question_saved_state"
    }

    /**
     * Save state
     */
    fun saveState() {
        // save state and make available when activity is recreated
        val json = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(answer)
        // commit = true writes synchronously, so the state is stored before the activity is torn
        // down. Only fields with @Expose are serialized.
        sharedPreferences.edit(commit = true) {
            putString(PREF_ANSWERED_QUESTION_SAVED_STATE, json)
        }
    }

    /**
     * Restore state
     */
    fun restoreState(): Answer? {
        val json = sharedPreferences.getString(PREF_ANSWERED_QUESTION_SAVED_STATE, null)

        return if (json != null) {
            // The TypeToken supplies the Answer type to Gson; it uses the same @Expose-only
            // settings as saveState so both sides see the same fields.
            val typeToken = object : TypeToken<Answer>() {}
            GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, typeToken.type)
        } else null
    }
}
