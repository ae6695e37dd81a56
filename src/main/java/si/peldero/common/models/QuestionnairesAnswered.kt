/*
 * Holds one filled-in answer set for a questionnaire in a facility and keeps it in step with a
 * Firestore document under that facility's "questionnaires_answered" collection. A new record is
 * built from a Questionnaires, which seeds one AnsweredMeta per meta and one Answer per question
 * and creates a fresh document reference. A record read from the store comes in through the map
 * constructor or parseData, and initLocalFields must then match it against its questionnaire.
 * dataChanges compares two copies into a DataChanges bit set that update uses to pick which fields
 * to write. set writes the whole object instead.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import si.peldero.common.models.common.DataChanges
import si.peldero.common.models.common.TimelineItem

import timber.log.Timber

/**
 * Every primary-constructor parameter has a default, so Kotlin also emits a no-argument
 * constructor, which Firestore's object mapping needs; -1 and null are the "not set" values for
 * ids.
 */
data class QuestionnairesAnswered(
    @Expose
    @set:PropertyName(FIELD_ID)
    @get:PropertyName(FIELD_ID)
    @SerializedName(FIELD_ID)
    var id: Long = -1,

    @Expose
    @set:PropertyName(FIELD_PARENT)
    @get:PropertyName(FIELD_PARENT)
    @SerializedName(FIELD_PARENT)
    var parentId: Long? = null,

    @Expose
    @set:PropertyName(FIELD_FACILITY)
    @get:PropertyName(FIELD_FACILITY)
    @SerializedName(FIELD_FACILITY)
    var facilityId: Long = -1,

    @Expose
    @set:PropertyName(FIELD_QUESTIONNAIRE)
    @get:PropertyName(FIELD_QUESTIONNAIRE)
    @SerializedName(FIELD_QUESTIONNAIRE)
    var questionnaireId: Long = -1,

    @Expose
    @set:PropertyName(FIELD_REFERENCE)
    @get:PropertyName(FIELD_REFERENCE)
    @SerializedName(FIELD_REFERENCE)
    var referenceId: Long? = null,

    @Expose
    @set:PropertyName(FIELD_STATE)
    @get:PropertyName(FIELD_STATE)
    @SerializedName(FIELD_STATE)
    var state: Int = DEFAULT_STATE,

    @Expose
    @set:PropertyName(FIELD_COMMENT)
    @get:PropertyName(FIELD_COMMENT)
    @SerializedName(FIELD_COMMENT)
    var comment: String? = null,

    @Expose
    @set:PropertyName(FIELD_LAST_COMPLETED_DATE)
    @get:PropertyName(FIELD_LAST_COMPLETED_DATE)
    @SerializedName(FIELD_LAST_COMPLETED_DATE)
    var lastCompleted: Timestamp? = null,

    @Expose
    @set:PropertyName(FIELD_LAST_QUESTIONNAIRE_ANSWERED)
    @get:PropertyName(FIELD_LAST_QUESTIONNAIRE_ANSWERED)
    @SerializedName(FIELD_LAST_QUESTIONNAIRE_ANSWERED)
    var lastQuestionnaireAnsweredId: Long? = null,

    @Expose
    @set:PropertyName(FIELD_CREATED_BY)
    @get:PropertyName(FIELD_CREATED_BY)
    @SerializedName(FIELD_CREATED_BY)
    var createdBy: Long = -1,

    @Expose
    @set:PropertyName(FIELD_CREATED_DATE)
    @get:PropertyName(FIELD_CREATED_DATE)
    @SerializedName(FIELD_CREATED_DATE)
    var created: Timestamp = Timestamp.now(),

    @Expose
    @set:PropertyName(FIELD_UPDATED_BY)
    @get:PropertyName(FIELD_UPDATED_BY)
    @SerializedName(FIELD_UPDATED_BY)
    var updatedBy: Long = -1,

    @Expose
    @set:PropertyName(FIELD_UPDATED_DATE)
    @get:PropertyName(FIELD_UPDATED_DATE)
    @SerializedName(FIELD_UPDATED_DATE)
    var updated: Timestamp = Timestamp.now(),

    @Expose
    @set:PropertyName(FIELD_COMPLETED_BY)
    @get:PropertyName(FIELD_COMPLETED_BY)
    @SerializedName(FIELD_COMPLETED_BY)
    var completedBy: Long? = null,

    @Expose
    @set:PropertyName(FIELD_COMPLETED_DATE)
    @get:PropertyName(FIELD_COMPLETED_DATE)
    @SerializedName(FIELD_COMPLETED_DATE)
    var completed: Timestamp? = null,

    @Expose
    @set:PropertyName(FIELD_ARCHIVED_BY)
    @get:PropertyName(FIELD_ARCHIVED_BY)
    @SerializedName(FIELD_ARCHIVED_BY)
    var archivedBy: Long? = null,

    @Expose
    @set:PropertyName(FIELD_ARCHIVED_DATE)
    @get:PropertyName(FIELD_ARCHIVED_DATE)
    @SerializedName(FIELD_ARCHIVED_DATE)
    var archived: Timestamp? = null,

    @Expose
    @set:PropertyName(FIELD_DELETED_BY)
    @get:PropertyName(FIELD_DELETED_BY)
    @SerializedName(FIELD_DELETED_BY)
    var deletedBy: Long? = null,

    @Expose
    @set:PropertyName(FIELD_DELETED_DATE)
    @get:PropertyName(FIELD_DELETED_DATE)
    @SerializedName(FIELD_DELETED_DATE)
    var deleted: Timestamp? = null,

    @Expose
    @set:PropertyName(FIELD_ANSWERED_METAS)
    @get:PropertyName(FIELD_ANSWERED_METAS)
    @SerializedName(FIELD_ANSWERED_METAS)
    var answeredMetas: List<AnsweredMeta> = emptyList(),

    @Expose
    @set:PropertyName(FIELD_ANSWERS)
    @get:PropertyName(FIELD_ANSWERS)
    @SerializedName(FIELD_ANSWERS)
    var answers: MutableList<Answer> = emptyList<Answer>().toMutableList(),

    @Expose
    @set:PropertyName(FIELD_TIMELINE)
    @get:PropertyName(FIELD_TIMELINE)
    @SerializedName(FIELD_TIMELINE)
    var timeline: List<TimelineItem> = emptyList(),

    @Expose
    @set:PropertyName(FIELD_SYNC_FLAG)
    @get:PropertyName(FIELD_SYNC_FLAG)
    @SerializedName(FIELD_SYNC_FLAG)
    var sync_flag: Int = -1,

    @Expose
    @set:PropertyName(FIELD_PARENT_DOCUMENT_REFERENCE)
    @get:PropertyName(FIELD_PARENT_DOCUMENT_REFERENCE)
    @SerializedName(FIELD_PARENT_DOCUMENT_REFERENCE)
    var parentDocumentReference: String? = null
) : FirestoreModel<QuestionnairesAnswered>(),
    ChangedModel<QuestionnairesAnswered> {
    companion object {
        const val COLLECTION = "questionnaires_answered"

        /**
         * Each key is shared by the Firestore getter and setter annotations, the Gson name and the
         * map readers below, so renaming one renames the stored field in all three places.
         */
        const val FIELD_ID = "id"
        const val FIELD_PARENT = "id_parent"
        const val FIELD_FACILITY = "id_facility"
        const val FIELD_QUESTIONNAIRE = "id_questionnaire"
        const val FIELD_REFERENCE = "id_reference"
        const val FIELD_STATE = "state"
        const val FIELD_COMMENT = "comment"
        const val FIELD_LAST_COMPLETED_DATE = "last_completed"
        const val FIELD_LAST_QUESTIONNAIRE_ANSWERED = "last_id_questionnaire_answered"
        const val FIELD_CREATED_BY = "id_created_by"
        const val FIELD_CREATED_DATE = "created"
        const val FIELD_UPDATED_BY = "id_updated_by"
        const val FIELD_UPDATED_DATE = "updated"
        const val FIELD_COMPLETED_BY = "id_completed_by"
        const val FIELD_COMPLETED_DATE = "completed"
        const val FIELD_ARCHIVED_BY = "id_archived_by"
        const val FIELD_ARCHIVED_DATE = "archived"
        const val FIELD_DELETED_BY = "id_deleted_by"
        const val FIELD_DELETED_DATE = "deleted"
        const val FIELD_ANSWERED_METAS = "metas_values"
        const val FIELD_ANSWERS = "answers"
        const val FIELD_TIMELINE = "timeline"
        const val FIELD_SYNC_FLAG = "sync_flag"
        const val FIELD_PARENT_DOCUMENT_REFERENCE = "parent_document_reference"

        /**
         * Value that state starts with unless the stored document supplies another.
         */
        const val DEFAULT_STATE = 1

        /**
         * Each field gets its own bit, from 0 to 21, so several changes combine in one
         * DataChanges; for example CHANGE_STATE is 1 shl 5 = 32, and a new field needs the next
         * free bit below 64.
         */
        val CHANGE_ID = DataChanges(1L shl 0)
        val CHANGE_PARENT = DataChanges(1L shl 1)
        val CHANGE_FACILITY = DataChanges(1L shl 2)
        val CHANGE_QUESTIONNAIRE = DataChanges(1L shl 3)
        val CHANGE_REFERENCE = DataChanges(1L shl 4)
        val CHANGE_STATE = DataChanges(1L shl 5)
        val CHANGE_COMMENT = DataChanges(1L shl 6)
        val CHANGE_LAST_COMPLETED_DATE = DataChanges(1L shl 7)
        val CHANGE_LAST_QUESTIONNAIRE_ANSWERED = DataChanges(1L shl 8)
        val CHANGE_CREATED_BY = DataChanges(1L shl 9)
        val CHANGE_CREATED_DATE = DataChanges(1L shl 10)
        val CHANGE_UPDATED_BY = DataChanges(1L shl 11)
        val CHANGE_UPDATED_DATE = DataChanges(1L shl 12)
        val CHANGE_COMPLETED_BY = DataChanges(1L shl 13)
        val CHANGE_COMPLETED_DATE = DataChanges(1L shl 14)
        val CHANGE_ARCHIVED_BY = DataChanges(1L shl 15)
        val CHANGE_ARCHIVED_DATE = DataChanges(1L shl 16)
        val CHANGE_DELETED_BY = DataChanges(1L shl 17)
        val CHANGE_DELETED_DATE = DataChanges(1L shl 18)
        val CHANGE_ANSWERED_METAS = DataChanges(1L shl 19)
        val CHANGE_ANSWERS = DataChanges(1L shl 20)
        val CHANGE_PARENT_DOCUMENT_REFERENCE = DataChanges(1L shl 21)
    }

    // Builds a new, unsaved answer set for the given questionnaire and places it in a new document
    // under the facility.
    @Suppress("LongParameterList")
    constructor(
        questionnaire: Questionnaires,
        parentId: Long? = null,
        referenceId: Long? = null,
        facilityId: Long,
        createdBy: Long,
        created: Timestamp,
        infoObjectReference: DocumentReference? = null,
        facilityDocumentReference: DocumentReference
    ) : this() {
        // Without a parent the id is the negated nanosecond part of the current time minus the
        // questionnaire id: nanoseconds 500 and questionnaire 7 give -507. With parentId 100 the
        // result is 93.
        id = (parentId ?: -Timestamp.now().nanoseconds.toLong()) - questionnaire.id
        questionnaireId = questionnaire.id
        this.parentId = parentId
        this.facilityId = facilityId
        this.referenceId = referenceId

        this.created = created
        this.createdBy = createdBy
        // A new record starts with its update stamp equal to its creation stamp and user.
        updated = this.created
        updatedBy = createdBy

        // Must run after id is assigned, because each seeded meta and answer is tied to that id.
        answeredMetas = questionnaire.metas.map { AnsweredMeta(id, it) }
        answers = questionnaire.questions.map { Answer(id, it) }.toMutableList()

        // Hard-coded here, while records read from a map take sync_flag from the stored document.
        sync_flag = 3
        // Only the referenced document's id string is kept, not the reference itself; it stays
        // null when no reference is given.
        parentDocumentReference = infoObjectReference?.id

        // A null id makes updateDocumentReference generate a new document id.
        updateDocumentReference(facilityDocumentReference, null)
    }

    // Points this model at a document in the facility's subcollection and refreshes the two
    // derived id fields from it.
    fun updateDocumentReference(
        facilityDocumentReference: DocumentReference,
        documentReferenceId: String?,
    ) {
        // With an id, this addresses that existing document. With null, document() makes a
        // reference with a generated id.
        documentReference = facilityDocumentReference
            .collection(COLLECTION)
            .let { documentReferenceId?.let { id -> it.document(id) } ?: it.document() }
        this.documentReferenceId = documentReference.id
        // The numeric documentId is the String hashCode of the document id widened to Long, so the
        // same document id always gives the same number.
        documentId = documentReference.id.hashCode().toLong()
    }

    // Firestore constructor
    constructor(map: Map<String, Any?>) : this() {
        // Fields read with "as" must be present with that type or the cast throws; fields read
        // with "as?" become null when missing or of another type.
        id = map[FIELD_ID] as Long
        parentId = map[FIELD_PARENT] as? Long
        facilityId = map[FIELD_FACILITY] as Long
        questionnaireId = map[FIELD_QUESTIONNAIRE] as Long
        referenceId = map[FIELD_REFERENCE] as? Long
        // Firestore hands back whole numbers as Long, so state and sync_flag are cast to Long
        // before narrowing to Int.
        state = (map[FIELD_STATE] as Long).toInt()
        comment = map[FIELD_COMMENT] as? String
        lastCompleted = map[FIELD_LAST_COMPLETED_DATE] as? Timestamp

        lastQuestionnaireAnsweredId = map[FIELD_LAST_QUESTIONNAIRE_ANSWERED] as? Long

        createdBy = map[FIELD_CREATED_BY] as Long
        created = map[FIELD_CREATED_DATE] as Timestamp
        updatedBy = map[FIELD_UPDATED_BY] as Long
        updated = map[FIELD_UPDATED_DATE] as Timestamp

        completedBy = map[FIELD_COMPLETED_BY] as? Long
        completed = map[FIELD_COMPLETED_DATE] as? Timestamp

        archivedBy = map[FIELD_ARCHIVED_BY] as? Long
        archived = map[FIELD_ARCHIVED_DATE] as? Timestamp
        deletedBy = map[FIELD_DELETED_BY] as? Long
        deleted = map[FIELD_DELETED_DATE] as? Timestamp


        // A missing or non-list value gives empty lists rather than null; answers is wrapped as a
        // MutableList to match its declared type.
        answeredMetas = (map[FIELD_ANSWERED_METAS] as? List<Map<String, Any?>>)?.map {
            val meta = AnsweredMeta(it)
            meta
        } ?: emptyList()
        answers = (map[FIELD_ANSWERS] as? List<Map<String, Any?>>)?.map {
            val answer = Answer(it)
            answer
        }?.toMutableList() ?: emptyList<Answer>().toMutableList()
        timeline = (map[FIELD_TIMELINE] as? List<Map<String, Any?>>)?.map { TimelineItem(it) } ?: emptyList()

        sync_flag = (map[FIELD_SYNC_FLAG] as Long).toInt()
        parentDocumentReference = map[FIELD_PARENT_DOCUMENT_REFERENCE] as? String
    }

    // Does the same reads as the map constructor but fills this existing instance and returns it,
    // so a field added to one reader must be added to the other; the document reference fields are
    // left as they were.
    override fun parseData(map: Map<String, Any?>): QuestionnairesAnswered {
        id = map[FIELD_ID] as Long
        parentId = map[FIELD_PARENT] as? Long
        facilityId = map[FIELD_FACILITY] as Long
        questionnaireId = map[FIELD_QUESTIONNAIRE] as Long
        referenceId = map[FIELD_REFERENCE] as? Long
        state = (map[FIELD_STATE] as Long).toInt()
        comment = map[FIELD_COMMENT] as? String
        lastCompleted = map[FIELD_LAST_COMPLETED_DATE] as? Timestamp

        lastQuestionnaireAnsweredId = map[FIELD_LAST_QUESTIONNAIRE_ANSWERED] as? Long

        createdBy = map[FIELD_CREATED_BY] as Long
        created = map[FIELD_CREATED_DATE] as Timestamp
        updatedBy = map[FIELD_UPDATED_BY] as Long
        updated = map[FIELD_UPDATED_DATE] as Timestamp

        completedBy = map[FIELD_COMPLETED_BY] as? Long
        completed = map[FIELD_COMPLETED_DATE] as? Timestamp

        archivedBy = map[FIELD_ARCHIVED_BY] as? Long
        archived = map[FIELD_ARCHIVED_DATE] as? Timestamp
        deletedBy = map[FIELD_DELETED_BY] as? Long
        deleted = map[FIELD_DELETED_DATE] as? Timestamp

        answeredMetas = (map[FIELD_ANSWERED_METAS] as? List<Map<String, Any?>>)?.map {
            val meta = AnsweredMeta(it)
            meta
        } ?: emptyList()
        answers = (map[FIELD_ANSWERS] as? List<Map<String, Any?>>)?.map {
            val answer = Answer(it)
            answer
        }?.toMutableList() ?: emptyList<Answer>().toMutableList()
        timeline = (map[FIELD_TIMELINE] as? List<Map<String, Any?>>)?.map { itemData ->
            TimelineItem(itemData)
        } ?: emptyList()

        sync_flag = (map[FIELD_SYNC_FLAG] as Long).toInt()
        parentDocumentReference = map[FIELD_PARENT_DOCUMENT_REFERENCE] as? String

        return this
    }

    /**
     * Ensures that local fields in answered metas and such are properly initialized
     */
    fun initLocalFields(
        questionnaire: Questionnaires,
        removeUploadedFiles: (List<UserFile>) -> List<UserFile>
    ) {
        // Keeps only metas whose metaId still exists in the questionnaire and lets each finish its
        // own setup from the matching meta; unmatched entries are dropped.
        answeredMetas = answeredMetas.mapNotNull { answeredMeta ->
            questionnaire.metas.firstOrNull { it.id == answeredMeta.metaId }?.let { meta ->
                answeredMeta.initLocalFields(meta)
                answeredMeta
            }
        }.toMutableList()
        // The same matching is applied to answers by questionId. For example, three stored answers
        // with only two matching questions leave two answers, each also given removeUploadedFiles.
        answers = answers.mapNotNull { answer ->
            questionnaire.questions.firstOrNull { it.id == answer.questionId }?.let { question ->
                answer.initLocalFields(question, removeUploadedFiles)
                answer
            }
        }.toMutableList()
    }

    // copy() is shallow, so metas and answers are copied one by one through their own
    // copyDataModel, while the timeline list is shared with the original.
    override fun copyDataModel(): QuestionnairesAnswered = copy(
        answeredMetas = answeredMetas.map { it.copyDataModel() }.toMutableList(),
        answers = answers.map { it.copyDataModel() }.toMutableList(),
    ).also { copy ->
        copy.documentId = documentId
        copy.documentReference = documentReference
        copy.documentReferenceId = documentReferenceId
    }

    // Builds a bit set with one flag for each field that differs from other.
    override fun dataChanges(other: QuestionnairesAnswered?): DataChanges = DataChanges().apply {
        // Non-nullable fields are flagged whenever other is null. Nullable fields compare against
        // other?.field, so with a null other a field that is itself null is not flagged.
        if (other == null || this@QuestionnairesAnswered.id != other.id) withChange(CHANGE_ID)
        if (parentId != other?.parentId) withChange(CHANGE_PARENT)
        if (other == null || this@QuestionnairesAnswered.facilityId != other.facilityId) withChange(CHANGE_FACILITY)
        if (other == null || this@QuestionnairesAnswered.questionnaireId != other.questionnaireId) withChange(CHANGE_QUESTIONNAIRE)
        if (referenceId != other?.referenceId) withChange(CHANGE_REFERENCE)
        if (other == null || this@QuestionnairesAnswered.state != other.state) withChange(CHANGE_STATE)
        if (comment != other?.comment) withChange(CHANGE_COMMENT)
        if (lastCompleted != other?.lastCompleted) withChange(CHANGE_LAST_COMPLETED_DATE)
        if (lastQuestionnaireAnsweredId != other?.lastQuestionnaireAnsweredId) withChange(CHANGE_LAST_QUESTIONNAIRE_ANSWERED)

        if (other == null || this@QuestionnairesAnswered.createdBy != other.createdBy) withChange(CHANGE_CREATED_BY)
        // created is non-nullable, so comparing it to a null other?.created always flags it.
        if (this@QuestionnairesAnswered.created != other?.created) withChange(CHANGE_CREATED_DATE)
        if (other == null || this@QuestionnairesAnswered.updatedBy != other.updatedBy) withChange(CHANGE_UPDATED_BY)
        if (this@QuestionnairesAnswered.updated != other?.updated) withChange(CHANGE_UPDATED_DATE)

        if (completedBy != other?.completedBy) withChange(CHANGE_COMPLETED_BY)
        if (this@QuestionnairesAnswered.completed != other?.completed) withChange(CHANGE_COMPLETED_DATE)
        if (archivedBy != other?.archivedBy) withChange(CHANGE_ARCHIVED_BY)
        if (archived != other?.archived) withChange(CHANGE_ARCHIVED_DATE)
        if (deletedBy != other?.deletedBy) withChange(CHANGE_DELETED_BY)
        if (this@QuestionnairesAnswered.deleted != other?.deleted) withChange(CHANGE_DELETED_DATE)

        // Lists of different sizes count as changed outright. Equal sizes are compared item by
        // item by position, so the same items in another order also count as changed.
        if (other == null || this@QuestionnairesAnswered.answeredMetas.size != other.answeredMetas.size) {
            withChange(CHANGE_ANSWERED_METAS)
        } else {
            // Stops at the first item that reports a change, since one change is enough to set the
            // flag.
            for (i in this@QuestionnairesAnswered.answeredMetas.indices) {
                if (this@QuestionnairesAnswered.answeredMetas[i].dataChanges(other.answeredMetas[i]).hasChange()) {
                    withChange(CHANGE_ANSWERED_METAS)
                    break
                }
            }
        }

        if (other == null || this@QuestionnairesAnswered.answers.size != other.answers.size) {
            withChange(CHANGE_ANSWERS)
        } else {
            for (i in this@QuestionnairesAnswered.answers.indices) {
                if (this@QuestionnairesAnswered.answers[i].dataChanges(other.answers[i]).hasChange()) {
                    withChange(CHANGE_ANSWERS)
                    break
                }
            }
        }

        // timeline and sync_flag have no change bit and are not compared.
        if (this@QuestionnairesAnswered.parentDocumentReference != other?.parentDocumentReference) withChange(
            CHANGE_PARENT_DOCUMENT_REFERENCE
        )
    }

    // DEFAULT FIRESTORE HANDLERS

    private fun logErrorAndNotifyCrashlytics(): (Throwable) -> Unit {
        // The returned handler reads id and facilityId when an error happens, not when the handler
        // is built, and sends the same message to the log and to Crashlytics.
        return { error ->
            Timber.e(error, " error when updating answered questionaire with id of: $id in facility of id: $facilityId")
            FirebaseCrashlytics.getInstance().recordException(
                Throwable(" error when updating answered questionaire with id of: $id in facility of id: $facilityId", error)
            )
        }
    }

    // Writes the update stamp and the completion fields every time, but writes answers, metas and
    // comment only when their bit is set in dataChanges. Other flagged fields, such as state, are
    // not written here. A null completed clears both completed and completedBy.
    fun update(
        dataChanges: DataChanges,
        completed: Timestamp? = null,
        updated: Timestamp,
        userId: Long
    ) {
        updateFirestoreModel(
            onError = logErrorAndNotifyCrashlytics(),
            block = { dataObject ->
                this.updated = updated
                this.updatedBy = userId
                dataObject[FIELD_UPDATED_DATE] = updated
                dataObject[FIELD_UPDATED_BY] = this.updatedBy

                this.completed = completed
                this.completedBy = if (completed == null) null else userId

                dataObject[FIELD_COMPLETED_DATE] = completed
                dataObject[FIELD_COMPLETED_BY] = this.completedBy

                // update the fields based on the change bitmask
                if (dataChanges.hasChange(CHANGE_ANSWERS)) dataObject[FIELD_ANSWERS] = this.answers
                if (dataChanges.hasChange(CHANGE_ANSWERED_METAS)) dataObject[FIELD_ANSWERED_METAS] = this.answeredMetas
                if (dataChanges.hasChange(CHANGE_COMMENT)) dataObject[FIELD_COMMENT] = this.comment
            })
    }


    // Sets completion the same way as update, with completedBy kept only when completed is
    // non-null, then writes the whole object to documentReference. documentReference must already
    // be assigned, for example by updateDocumentReference.
    fun set(completed: Timestamp? = null, completedBy: Long) {
        this.completed = completed
        this.completedBy = if (completed == null) null else completedBy

        documentReference.set(this)
    }

    // Hands the same trash list to every answer, which does its own conversion.
    fun translatePhotoFilesToUserFiles(trashFiles: List<UserFile>) {
        answers.forEach {
            it.translatePhotoFilesToUserFiles(trashFiles)
        }
    }
}
