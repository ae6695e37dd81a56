/*
 * Holds the in-memory state for editing answered questionnaires: the original and edited answers
 * keyed by questionnaire, lists of files to discard, and two relays that screens subscribe to for
 * an init signal. Callers register originals and edits separately; hasChanges and
 * getChangedAnsweredQuestionnaires compare each edit with the original that has the same id. The
 * edits can be saved to SharedPreferences as JSON and read back, though reading them back does not
 * refill the maps. clear resets the originals, the edits and both trash lists, but not
 * questionnairesMap, answeredQuestionnairesMap or the relays.
 */
package si.peldero.facility.questionnaires.questions

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.google.firebase.Timestamp
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlin.Pair

import si.peldero.common.models.Answer
import si.peldero.common.models.AnsweredMeta
import si.peldero.common.models.Question
import si.peldero.common.models.Questionnaires
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.models.common.DataChanges
import si.peldero.common.models.common.PhotoFile
import si.peldero.common.utils.deleteFile
import si.peldero.common.utils.JsonUtil
import si.peldero.network.upload.FileRequestData

object AnsweredQuestionnairesDataHolder {
    /**
     * A BehaviorRelay replays its latest value to new subscribers, so a screen that subscribes
     * after the signal was sent still runs its init block; the Boolean value itself is ignored.
     */
    val initRelay: BehaviorRelay<Boolean> = BehaviorRelay.create()
    val initQuestionRelay: BehaviorRelay<Boolean> = BehaviorRelay.create()

    val questionnairesMap: MutableMap<Long, Pair<Questionnaires, List<Questionnaires>>> = mutableMapOf()
    val answeredQuestionnairesMap: MutableMap<String, QuestionnairesAnswered> = mutableMapOf()

    /**
     * Every edited entry must have an original with the same id here, otherwise first in
     * hasChanges or getChangedAnsweredQuestionnaires throws NoSuchElementException.
     */
    private val answeredQuestionnairesOriginal: MutableMap<Questionnaires, QuestionnairesAnswered> = mutableMapOf()
    private val _answeredQuestionnaires: MutableMap<Questionnaires, QuestionnairesAnswered> = mutableMapOf()
    val answeredQuestionnaires: Map<Questionnaires, QuestionnairesAnswered>
        get() = _answeredQuestionnaires

    private val fileTrash: MutableList<PhotoFile> = mutableListOf()
    val fileRequestTrash: MutableList<FileRequestData> = mutableListOf()

    /**
     * Work is subscribed on the computation scheduler and the block runs on the main thread; the
     * caller owns the returned Disposable and must dispose it.
     */
    fun questionsListFragmentSubscribe(initBlock: () -> Unit): Disposable {
        return initRelay.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { initBlock() }
    }

    fun editQuestionFragmentSubscribe(initBlock: () -> Unit): Disposable {
        return initQuestionRelay.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { initBlock() }
    }

    fun saveState(sharedPreferences: SharedPreferences) {
        // Only fields marked with Expose are written, with Timestamp going through the custom
        // serializer that restoreState pairs with its deserializer.
        val jsonString: String = GsonBuilder()
            .registerTypeAdapter(
                Timestamp::class.java, JsonUtil.TimestampSerializer()
            )
            .excludeFieldsWithoutExposeAnnotation()
            .create().toJson(_answeredQuestionnaires.values)
        // commit = true writes synchronously, so the state is on disk before this method returns.
        sharedPreferences.edit(commit = true) {
            putString("pref_answered_questionnaires_saved_state", jsonString)
        }
    }

    fun setAnsweredQuestionnaireOriginal(questionnaire: Questionnaires, questionnairesAnswered: QuestionnairesAnswered) {
        answeredQuestionnairesOriginal[questionnaire] = questionnairesAnswered
    }

    fun setAnsweredQuestionnaire(questionnaire: Questionnaires, questionnairesAnswered: QuestionnairesAnswered) {
        _answeredQuestionnaires[questionnaire] = questionnairesAnswered
    }

    fun isDraft(): Boolean {
        // Returns false for an empty map, because any finds no entry with a null completed.
        return _answeredQuestionnaires.values.any { it.completed == null }
    }

    fun hasChanges(): Boolean {
        _answeredQuestionnaires.values
            .forEach {
                // Trashed file requests without an uploaded user file are skipped by mapNotNull
                // before the list is handed over.
                it.translatePhotoFilesToUserFiles(trashFiles = fileRequestTrash.mapNotNull { fileRequestData -> fileRequestData.uploadedUserFile })
                // Returns on the first changed entry, so later entries are not translated.
                if (it.dataChanges(answeredQuestionnairesOriginal.values.first { aqo -> aqo.id == it.id }).hasChange())
                    return true
            }
        return false
    }

    fun getChangedAnsweredQuestionnaires(): List<Pair<QuestionnairesAnswered, DataChanges>> {
        // Unlike hasChanges, this returns a pair for every entry, changed or not, and callers must
        // check each DataChanges themselves.
        return _answeredQuestionnaires.values.map {
            it.translatePhotoFilesToUserFiles(trashFiles = fileRequestTrash.mapNotNull { fileRequestData -> fileRequestData.uploadedUserFile })
            return@map Pair<QuestionnairesAnswered, DataChanges>(
                it,
                it.dataChanges(answeredQuestionnairesOriginal.values.first { aqo -> aqo.id == it.id })
            )
        }
    }

    fun addFilesToTrash(files: List<PhotoFile>): Boolean {
        return fileTrash.addAll(files)
    }

    fun addFileRequestsToTrash(fileRequestList: List<FileRequestData>): Boolean {
        return fileRequestTrash.addAll(fileRequestList)
    }

    /**
     * Only local photo files are deleted from storage; the block then receives the whole request
     * trash, and neither list is cleared here.
     */
    fun removeLocalFiles(context: Context, block: (fileRequestList: List<FileRequestData>) -> Unit) {
        fileTrash.filterIsInstance<PhotoFile.Local>().forEach {
            it.fileUri.deleteFile(context)
        }
        block(fileRequestTrash)
    }

    fun getAnsweredQuestionnaires(): List<QuestionnairesAnswered> {
        return _answeredQuestionnaires.mapNotNull { it.value }
    }

    fun getQuestionnaire(qId: Long): Questionnaires? {
        return _answeredQuestionnaires.keys.firstOrNull { it.id == qId }
    }

    fun getQuestion(qId: Long, questionId: Long): Question? {
        return _answeredQuestionnaires.keys.firstOrNull { it.id == qId }
            ?.questions?.firstOrNull { it.id == questionId }
    }

    fun getAnsweredMeta(qId: Long, metaId: Long): AnsweredMeta? {
        return _answeredQuestionnaires.values.firstOrNull { it.questionnaireId == qId }
            ?.answeredMetas?.firstOrNull { it.metaId == metaId }
    }

    fun getAnswer(qId: Long, questionId: Long): Answer? {
        return _answeredQuestionnaires.values.firstOrNull { it.questionnaireId == qId }
            ?.answers?.firstOrNull { it.questionId == questionId }
    }

    fun setAnswer(qId: Long, questionId: Long, answer: Answer) {
        // The index is null when no questionnaire matches or its answers are null, and -1 when no
        // answer has that questionId; in both cases nothing changes, so this only replaces an
        // existing answer and never appends one.
        val index = _answeredQuestionnaires.values.firstOrNull { it.questionnaireId == qId }
            ?.answers?.indexOfFirst { it.questionId == questionId }
        when {
            index == null -> return
            index > -1 ->
                _answeredQuestionnaires.values.firstOrNull { it.questionnaireId == qId }
                    ?.answers?.set(index, answer)
        }
    }

    fun clear() {
        answeredQuestionnairesOriginal.clear()
        _answeredQuestionnaires.clear()
        fileTrash.clear()
        fileRequestTrash.clear()
    }

    /**
     * Returns null when nothing was saved under the key; the parsed list is returned to the
     * caller, not put back into the maps.
     */
    fun restoreState(sharedPreferences: SharedPreferences): List<QuestionnairesAnswered>? {
        return sharedPreferences.getString(
            "pref_answered_questionnaires_saved_state",
            null
        )?.let {
            GsonBuilder()
                .registerTypeAdapter(
                    Timestamp::class.java, JsonUtil.TimestampDeserializer()
                )
                .excludeFieldsWithoutExposeAnnotation()
                .create().fromJson(
                    it, object : TypeToken<List<QuestionnairesAnswered>>() {}.type
                )
        }
    }
}
