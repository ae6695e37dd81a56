/*
 * Builds the working answer records for a questionnaire and its child material questionnaires,
 * then saves or edits them and queues their local photos for upload. getAnsweredQuestionnaire
 * reads the parent and its materials from AnsweredQuestionnairesDataHolder. It takes either an
 * existing answered record or a fresh QuestionnairesAnswered, registers an original and a working
 * record for each in the holder, and hands the pairs to the view. Success, error and empty
 * outcomes each emit true on initQuestionRelay. The save and edit methods stamp the records with a
 * timestamp and the user id, and send every Local photo of every answer to UploadManager. State is
 * shared through the holder singleton and the inherited sharedPreferences.
 */
package si.peldero.facility.questionnaires.questions

import android.content.SharedPreferences
import android.os.Bundle
import com.google.firebase.Timestamp
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.DataChanges
import si.peldero.common.models.common.PhotoFile
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId
import si.peldero.network.QuestionnaireQuestionsContract
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter
import si.peldero.network.upload.FileRequestData
import si.peldero.network.upload.UploadManager

/**
 * facilityApi and sharedPreferences go only to BasePresenter, and sharedPreferences is read
 * afterwards as the inherited property for the facility and user ids.
 */
class QuestionnaireQuestionsPresenter(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    private val uploadManager: UploadManager,
    sharedPreferences: SharedPreferences
) : BasePresenter<QuestionnaireQuestionsContract.View>(facilityApi, sharedPreferences) {

    /**
     * A non-null answeredQuestionnaireId opens an existing record from answeredQuestionnairesMap,
     * while null starts new records. In both cases a record restored from saved state, matched by
     * questionnaire id, takes the place of the stored or fresh one.
     */
    fun getAnsweredQuestionnaire(
        questionnaireId: Long,
        archivedQuestionnaireId: Long?,
        answeredQuestionnaireId: String?,
        scheduleId: Long?,
        savedInstanceState: Bundle?
    ) {
        try {
            val facilityId = getSelectedFacilityId(sharedPreferences)
            // Locally stored edits are restored only when recreating from a saved state
            var answeredQuestionnaires = savedInstanceState?.let {
                AnsweredQuestionnairesDataHolder.restoreState(
                    sharedPreferences
                )
            }
            // restoreState runs before clear(), so the restored list is already held in the local
            // variable when the holder is reset.
            AnsweredQuestionnairesDataHolder.clear()

            // The map entry pairs the parent questionnaire with its material questionnaires. A
            // missing entry leads to showEmptyList below.
            val questionnairesPair =
                AnsweredQuestionnairesDataHolder.questionnairesMap[questionnaireId]
            if (questionnairesPair != null) {
                val questionnaires = questionnairesPair.first
                val materials = questionnairesPair.second
                if (answeredQuestionnaireId != null) {
                    try {
                        val answeredQuestionnaire =
                            AnsweredQuestionnairesDataHolder.answeredQuestionnairesMap[answeredQuestionnaireId]!!
                        // removeUploadedFiles is handed in as a callback, so the record can prune
                        // file lists through UploadManager.
                        answeredQuestionnaire.initLocalFields(questionnaires, ::removeUploadedFiles)
                        // The stored record is registered as the original before the working
                        // record is chosen. The holder therefore keeps both the unedited and the
                        // edited state for this questionnaire.
                        AnsweredQuestionnairesDataHolder.setAnsweredQuestionnaireOriginal(
                            questionnaires,
                            answeredQuestionnaire
                        )

                        // A restored edit wins over the stored record, but only after its document
                        // reference is rebuilt on the current facility's document with its own
                        // documentReferenceId and its local fields are reinitialised.
                        val finalQuestionnaire =
                            answeredQuestionnaires?.firstOrNull { it.questionnaireId == questionnaireId }
                                ?.run {
                                    updateDocumentReference(
                                        firestoreService.getFacilityDocumentRef(
                                            facilityId
                                        ), documentReferenceId = documentReferenceId
                                    )
                                    initLocalFields(questionnaires, ::removeUploadedFiles)
                                    this
                                } ?: answeredQuestionnaire.copyDataModel()
                        AnsweredQuestionnairesDataHolder.setAnsweredQuestionnaire(
                            questionnaires,
                            finalQuestionnaire
                        )
                        // Each child questionnaire belongs to the parent either by id or by document reference
                        val answeredQuestionnairesPair = materials.map { material ->
                            val answeredMaterial =
                                AnsweredQuestionnairesDataHolder.answeredQuestionnairesMap.values.first {
                                    it.questionnaireId == material.id &&
                                            (it.parentId == finalQuestionnaire.id || it.parentDocumentReference == finalQuestionnaire.documentReference.id)
                                }
                            answeredMaterial.initLocalFields(material, ::removeUploadedFiles)
                            AnsweredQuestionnairesDataHolder.setAnsweredQuestionnaireOriginal(
                                material,
                                answeredMaterial
                            )
                            // The same two linking keys are used to pick a restored child edit, so
                            // a restored child is only reused when it points at this same parent.
                            val finalMaterialQuestionnaire =
                                answeredQuestionnaires?.firstOrNull {
                                    it.questionnaireId == material.id &&
                                            (it.parentId == finalQuestionnaire.id || it.parentDocumentReference == finalQuestionnaire.documentReference.id)
                                }?.run {
                                    updateDocumentReference(
                                        firestoreService.getFacilityDocumentRef(
                                            facilityId
                                        ), documentReferenceId = documentReferenceId
                                    )
                                    initLocalFields(material, ::removeUploadedFiles)
                                    this
                                } ?: answeredMaterial.copyDataModel()
                            AnsweredQuestionnairesDataHolder.setAnsweredQuestionnaire(
                                material,
                                finalMaterialQuestionnaire
                            )
                            // map keeps the order of materials, so the view receives the children
                            // in the order the holder listed them.
                            Pair(material, finalMaterialQuestionnaire)
                        }
                        mvpView?.showAnswersQuestionnaires(
                            questionnaires,
                            finalQuestionnaire,
                            answeredQuestionnairesPair,
                            savedInstanceState
                        )
                        // The relay fires only after the view has received the data.
                        AnsweredQuestionnairesDataHolder.initQuestionRelay.accept(true)
                    } catch (e: Throwable) {
                        mvpView?.showError(e)
                        AnsweredQuestionnairesDataHolder.initQuestionRelay.accept(true)
                    }
                } else {
                    // A single timestamp is shared by the new parent and every new child, so they
                    // carry the same creation time.
                    val timestamp = Timestamp.now()
                    // The new parent gets null where the children get a parent id, which is how
                    // saveNewAnsweredQuestionnaires later tells the root apart.
                    val newAnsweredQuestionnaire =
                        QuestionnairesAnswered(
                            questionnaires, null, scheduleId, facilityId, getUserId(
                                sharedPreferences
                            ), timestamp, null,
                            firestoreService.getFacilityDocumentRef(facilityId)
                        )
                    AnsweredQuestionnairesDataHolder.setAnsweredQuestionnaireOriginal(
                        questionnaires,
                        newAnsweredQuestionnaire
                    )
                    val finalQuestionnaire =
                        answeredQuestionnaires?.firstOrNull { it.questionnaireId == questionnaireId }
                            ?.run {
                                updateDocumentReference(
                                    firestoreService.getFacilityDocumentRef(
                                        facilityId
                                    ), documentReferenceId = documentReferenceId
                                )
                                initLocalFields(questionnaires, ::removeUploadedFiles)
                                this
                            } ?: newAnsweredQuestionnaire.copyDataModel()
                    AnsweredQuestionnairesDataHolder.setAnsweredQuestionnaire(
                        questionnaires,
                        finalQuestionnaire
                    )
                    val answeredQuestionnairesPair = materials.map { material ->
                        val newAnsweredMaterialQuestionnaire =
                            QuestionnairesAnswered(
                                material, finalQuestionnaire.id, scheduleId, facilityId,
                                getUserId(sharedPreferences), timestamp, finalQuestionnaire
                                    .documentReference, firestoreService.getFacilityDocumentRef(
                                    facilityId
                                )
                            )
                        AnsweredQuestionnairesDataHolder.setAnsweredQuestionnaireOriginal(
                            material,
                            newAnsweredMaterialQuestionnaire
                        )
                        val finalMaterialQuestionnaire =
                            answeredQuestionnaires?.firstOrNull {
                                it.questionnaireId == material.id &&
                                        (it.parentId == finalQuestionnaire.id || it.parentDocumentReference == finalQuestionnaire.documentReference.id)
                            }?.run {
                                updateDocumentReference(
                                    firestoreService.getFacilityDocumentRef(
                                        facilityId
                                    ), documentReferenceId = documentReferenceId
                                )
                                initLocalFields(material, ::removeUploadedFiles)
                                this
                            } ?: newAnsweredMaterialQuestionnaire.copyDataModel()
                        AnsweredQuestionnairesDataHolder.setAnsweredQuestionnaire(
                            material,
                            finalMaterialQuestionnaire
                        )
                        Pair(material, finalMaterialQuestionnaire)
                    }
                    mvpView?.showAnswersQuestionnaires(
                        questionnaires,
                        finalQuestionnaire,
                        answeredQuestionnairesPair,
                        savedInstanceState
                    )
                    AnsweredQuestionnairesDataHolder.initQuestionRelay.accept(true)
                }
            } else {
                mvpView?.showEmptyList()
                AnsweredQuestionnairesDataHolder.initQuestionRelay.accept(true)
            }
        } catch (e: Exception) {
            mvpView?.showError(e)
            AnsweredQuestionnairesDataHolder.initQuestionRelay.accept(true)
        }
    }

    /**
     * clearTimestamp true stamps every record with a null timestamp instead of now.
     */
    fun saveNewAnsweredQuestionnaires(
        answeredQuestionnaires: List<QuestionnairesAnswered>,
        clearTimestamp: Boolean
    ) {
        val timestamp = if (clearTimestamp) null else Timestamp.now()
        val userId = getUserId(sharedPreferences)
        // The root record, which has neither parentId nor parentDocumentReference, is set before
        // its children. first throws when no root is in the list, and nothing here catches that,
        // so the caller receives it.
        answeredQuestionnaires.first { it.parentId == null && it.parentDocumentReference == null }
            .set(timestamp, userId)
        answeredQuestionnaires.filter { it.parentId != null || it.parentDocumentReference != null }
            .forEach { it.set(timestamp, userId) }
        // Uploads are queued per answer under the record's document reference id, with the bind
        // created as new (true).
        answeredQuestionnaires.forEach {
            val documentRefId = it.documentReference.id
            it.answers.forEach { answer ->
                val bind = uploadManager.createQuestionnaireBind(
                    documentRefId,
                    answer.questionnaireAnsweredId,
                    answer.questionId,
                    true
                )
                // Only PhotoFile.Local entries become requests. For example, an answer with two
                // Local photos and one other photo yields two request data, and upload is called
                // even when the list is empty.
                val createdRequestData =
                    answer.photoFiles.filterIsInstance<PhotoFile.Local>()
                        .map { file ->
                            uploadManager.createRequestData(
                                documentRefId,
                                file.fileUri,
                                bind
                            )
                        }
                uploadManager.upload(createdRequestData)
            }
        }
    }

    /**
     * Each record is updated with its own DataChanges before its photos are queued, and the bind
     * is created as an edit (false).
     */
    fun editAnsweredQuestionnaires(
        answeredQuestionnairesPair: List<Pair<QuestionnairesAnswered, DataChanges>>,
        clearTimestamp: Boolean
    ) {
        // update always receives the current time as its fourth argument. Only the third argument
        // is nulled when clearTimestamp is true.
        val timestamp = Timestamp.now()
        val updateTimestamp = if (clearTimestamp) null else timestamp
        val userId = getUserId(sharedPreferences)
        answeredQuestionnairesPair.forEach { (answeredQuestionnaire, changes) ->
            answeredQuestionnaire.update(
                changes,
                updateTimestamp,
                timestamp,
                userId
            )
            val documentRefId = answeredQuestionnaire.documentReference.id
            answeredQuestionnaire.answers.forEach { answer ->
                val requestData = uploadManager.createQuestionnaireBind(
                    documentRefId,
                    answer.questionnaireAnsweredId,
                    answer.questionId,
                    false
                )
                val createdRequestData =
                    answer.photoFiles.filterIsInstance<PhotoFile.Local>()
                        .map { file ->
                            uploadManager.createRequestData(
                                documentRefId,
                                file.fileUri,
                                requestData
                            )
                        }
                uploadManager.upload(createdRequestData)
            }
        }
    }

    fun checkFileUris() {
        uploadManager.checkFileUris()
    }

    /**
     * List minus Set drops every element equal to one in fileRequestTrash. For example, requests
     * [a, b, c] with trash [b] give [a, c], so requests marked for removal are hidden before
     * UploadManager has dropped them.
     */
    fun getFileRequestData(documentRefId: String): List<FileRequestData> {
        return uploadManager.getFileRequestData(documentRefId) -
                AnsweredQuestionnairesDataHolder.fileRequestTrash.toSet()
    }

    fun removeRequestData(fileRequestData: FileRequestData) {
        uploadManager.removeRequestData(fileRequestData)
    }

    /**
     * This is the callback passed to initLocalFields in getAnsweredQuestionnaire, and it returns
     * whatever list UploadManager gives back.
     */
    fun removeUploadedFiles(userFiles: List<UserFile>): List<UserFile> {
        return uploadManager.removeUploadedFiles(userFiles)
    }

    companion object

}
