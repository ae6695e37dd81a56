/*
 * Holds one answer to a questionnaire question and maps it to the same snake_case keys for Gson
 * and Firestore; fields marked Exclude stay on the device only. An answer is built either from a
 * question (the second secondary constructor) or from a stored map, then initLocalFields resolves
 * response set items and splits image and video files into photoFiles and ignoredUserFiles. After
 * the photos are edited, translatePhotoFilesToUserFiles writes them back into userFiles and
 * userFilesDeleted. dataChanges compares two copies field by field and returns the differences as
 * bit flags.
 */
package si.peldero.common.models

import android.content.Context
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import si.peldero.common.R
import si.peldero.common.models.common.DataChanges
import si.peldero.common.models.common.KeyInputType
import si.peldero.common.models.common.PhotoFile
import si.peldero.common.utils.TranslationUtil

/**
 * Each persisted property uses one key constant for the Gson name and for the Firestore getter and
 * setter, so the three always agree; local-only properties still take part in the data class
 * equals and copy.
 */
data class Answer(
    @Expose
    @SerializedName(FIELD_QUESTION)
    @get:PropertyName(FIELD_QUESTION)
    @set:PropertyName(FIELD_QUESTION)
    var questionId: Long = -1L,
    @Expose
    @SerializedName(FIELD_QUESTIONNAIRE_ANSWERED)
    @get:PropertyName(FIELD_QUESTIONNAIRE_ANSWERED)
    @set:PropertyName(FIELD_QUESTIONNAIRE_ANSWERED)
    var questionnaireAnsweredId: Long = -1L,
    @Expose
    @SerializedName(FIELD_QUESTION_RESPONSE_SET_ITEM)
    @get:PropertyName(FIELD_QUESTION_RESPONSE_SET_ITEM)
    @set:PropertyName(FIELD_QUESTION_RESPONSE_SET_ITEM)
    var questionResponseSetItemId: Long? = DEFAULT_QUESTION_RESPONSE_SET_ITEM,
    @Expose
    @SerializedName(FIELD_VALUE)
    @get:PropertyName(FIELD_VALUE)
    @set:PropertyName(FIELD_VALUE)
    var value: String = DEFAULT_VALUE,
    @Expose
    @SerializedName(FIELD_COMMENT)
    @get:PropertyName(FIELD_COMMENT)
    @set:PropertyName(FIELD_COMMENT)
    var comment: String? = null,
    @Expose
    @SerializedName(FIELD_SEVERITY)
    @get:PropertyName(FIELD_SEVERITY)
    @set:PropertyName(FIELD_SEVERITY)
    var severity: Int = Question.DEFAULT_SEVERITY.id,
    @Expose
    @SerializedName(FIELD_USER_FILES)
    @get:PropertyName(FIELD_USER_FILES)
    @set:PropertyName(FIELD_USER_FILES)
    var userFiles: List<UserFile> = emptyList(),
    @Expose
    @SerializedName(FIELD_USER_FILES_DELETED)
    @get:PropertyName(FIELD_USER_FILES_DELETED)
    @set:PropertyName(FIELD_USER_FILES_DELETED)
    var userFilesDeleted: List<Long> = emptyList(),
    @Expose
    @SerializedName(FIELD_FOR_SCORING)
    @get:PropertyName(FIELD_FOR_SCORING)
    @set:PropertyName(FIELD_FOR_SCORING)
    var forScoring: Boolean = DEFAULT_FOR_SCORING,
    @Expose
    @SerializedName(FIELD_FOR_SCORING_ADJUSTED)
    @get:PropertyName(FIELD_FOR_SCORING_ADJUSTED)
    @set:PropertyName(FIELD_FOR_SCORING_ADJUSTED)
    var forScoringAdjusted: Boolean = DEFAULT_FOR_SCORING_ADJUSTED,
    @Expose
    @SerializedName(FIELD_SATISFACTORY)
    @get:PropertyName(FIELD_SATISFACTORY)
    @set:PropertyName(FIELD_SATISFACTORY)
    var satisfactory: Boolean = DEFAULT_SATISFACTORY,
    @Expose
    @SerializedName(FIELD_SATISFACTORY_ADJUSTED)
    @get:PropertyName(FIELD_SATISFACTORY_ADJUSTED)
    @set:PropertyName(FIELD_SATISFACTORY_ADJUSTED)
    var satisfactoryAdjusted: Boolean = DEFAULT_SATISFACTORY_ADJUSTED,
    @Expose
    @SerializedName(FIELD_LAST_VALUE)
    @get:PropertyName(FIELD_LAST_VALUE)
    @set:PropertyName(FIELD_LAST_VALUE)
    var lastValue: String? = null,
    @Expose
    @SerializedName(FIELD_LAST_QUESTION_RESPONSE_SET_ITEM)
    @get:PropertyName(FIELD_LAST_QUESTION_RESPONSE_SET_ITEM)
    @set:PropertyName(FIELD_LAST_QUESTION_RESPONSE_SET_ITEM)
    var lastQuestionResponseSetItemId: Long? = null,
    /**
     * Local only
     */
    @get:Exclude
    @set:Exclude
    var responseSetItem: QuestionnaireResponseSetItem? = null,
    /**
     * Local only
     */
    @get:Exclude
    @set:Exclude
    var lastResponseSetItem: QuestionnaireResponseSetItem? = null,
    /**
     * Image and video user files returned by removeUploadedFiles, kept out of [photoFiles]
     */
    @get:Exclude
    @set:Exclude
    var ignoredUserFiles: List<UserFile> = emptyList(),
    /**
     * List of photos that are included but may not be already uploaded
     */
    @get:Exclude
    @set:Exclude
    var photoFiles: MutableList<PhotoFile> = arrayListOf()
) : ChangedModel<Answer>
{
    /**
     * Reverse toggle checkbox, so if true => false, vice versa
     */
    fun toggleCheckbox()
    {
        // Toggling applies only to plain checkbox answers; once a predefined response item is
        // chosen, the value and flags are left alone.
        if(responseSetItem != null)
            return

        // Any value that does not parse to 1, including the empty default or text such as "abc",
        // counts as unchecked, so "" becomes "1" and both satisfactory flags become true.
        if(value.toIntOrNull() == 1)
        {
            value = 0.toString()

            // Only the satisfactory pair follows the checkbox; forScoring and forScoringAdjusted
            // keep their values.
            satisfactory = false
            satisfactoryAdjusted = false
        }
        else
        {
            value = 1.toString()

            satisfactory = true
            satisfactoryAdjusted = true
        }
    }

    @Exclude
    fun setResponse(response: QuestionnaireResponseSetItem)
    {
        // The item's id, value and scoring flags are copied into persisted fields, so the saved
        // answer carries them even though responseSetItem itself is excluded from storage.
        responseSetItem = response
        questionResponseSetItemId = response.id
        value = response.value
        forScoring = response.forScoring
        forScoringAdjusted = response.forScoringAdjusted
        satisfactory = response.satisfactory
        satisfactoryAdjusted = response.satisfactoryAdjusted
    }

    // Uses the chosen item's title if there is one; otherwise it returns the translated ok or
    // not-ok checkbox text, picked by whether value parses to 1.
    @Exclude
    fun getIconTitle(context: Context) = responseSetItem?.title
        ?: TranslationUtil.getString(context, if (value.toIntOrNull() == 1) R.string.question_checkbox_title_ok else R.string.question_checkbox_title_not_ok)

    // Follows the same fallback rule as getIconTitle: the item's icon, else a confirm or cancel
    // icon by checkbox state.
    @get:Exclude
    val iconResId: Int
        get() = responseSetItem?.iconResId ?: if (value.toIntOrNull() == 1) R.drawable.ic_confirm else R.drawable.ic_cancel

    @get:Exclude
    val iconTintRes: Int
        get() = responseSetItem?.iconTintRes ?: R.color.white

    // Without a response item, a checked value gives a teal green background and anything else
    // gives red.
    @get:Exclude
    val iconBgTintRes: Int
        get() = responseSetItem?.iconBgTintRes ?: if (value.toIntOrNull() == 1) R.color.teal_green else R.color.red

    @Exclude
    fun getLastAuditText(context: Context): String?
    {
        val responseSetItem = responseSetItem

        // The previous answer is read in the same mode as the current one: predefined answers show
        // lastResponseSetItem's title, which is null if initLocalFields did not resolve it;
        // checkbox answers turn lastValue into ok or not-ok text, and a null lastValue gives null.
        return if(responseSetItem != null)
             lastResponseSetItem?.title
        else
            lastValue?.let {
                TranslationUtil.getString(
                    context,
                    if (it.toIntOrNull() == 1) R.string.question_checkbox_title_ok else R.string.question_checkbox_title_not_ok
                )
            }
    }

    // A stored severity id that matches no Severity entry falls back to Question.DEFAULT_SEVERITY
    // rather than failing.
    fun mapSeverity(): Question.Companion.Severity
    {
        return Question.Companion.Severity.values()
            .firstOrNull { it.id == severity } ?: Question.DEFAULT_SEVERITY
    }

    fun initLocalFields(
        question: Question,
        removeUploadedFiles: (images: List<UserFile>) -> List<UserFile>
    )
    {
        // The response set map is keyed by the id as a string, so id 42 is looked up as "42"; a
        // missing entry sets the field to null, while a null id leaves the field as it was.
        questionResponseSetItemId?.let {
            this.responseSetItem = question.responseSet?.responseSet?.get(it.toString())
        }

        lastQuestionResponseSetItemId?.let {
            this.lastResponseSetItem = question.responseSet?.responseSet?.get(it.toString())
        }

        // Only image and video files enter the photo flow; other file types are not placed in
        // photoFiles or ignoredUserFiles.
        val images = userFiles
            .filter { it.type == UserFile.Type.IMAGE.type || it.type == UserFile.Type.VIDEO.type }

        // The callback decides which of these files are set aside; whatever it returns is kept in
        // ignoredUserFiles and later written back unchanged.
        ignoredUserFiles = removeUploadedFiles.invoke(images)

        // List minus set drops every element equal to an ignored file, so duplicates of an ignored
        // file do not remain.
        val rest = images - ignoredUserFiles.toSet()

        // Clearing first makes repeated calls rebuild the list rather than append duplicates.
        photoFiles.clear()
        photoFiles.addAll(rest.map { PhotoFile.Uploaded(it) })
    }

    /**
     * Moves uploaded photo files and ignored user files, without the trash files, into userFiles
     * and adds the ids of the dropped user files to userFilesDeleted
     */
    fun translatePhotoFilesToUserFiles(trashFiles: List<UserFile>)
    {
        // Only PhotoFile.Uploaded entries carry a UserFile; photos of any other PhotoFile kind are
        // not added to userFiles.
        val uploadedFiles = photoFiles.filterIsInstance<PhotoFile.Uploaded>()
            .map { it.userFile }

        // Example: userFiles [A, B], photoFiles [Uploaded A, Uploaded B], no ignored files, trash
        // [B] gives newUserFiles [A] and oldUserFiles [B], so B's id is added to userFilesDeleted.
        val newUserFiles = (uploadedFiles + ignoredUserFiles) - trashFiles.toSet()
        val oldUserFiles = userFiles - newUserFiles.toSet()

        // Sorting before distinct keeps each id once in ascending order; earlier ids [5, 3] plus
        // new [3] become [3, 3, 5] and then [3, 5].
        userFilesDeleted = (userFilesDeleted + oldUserFiles.map { it.id }).sortedBy { it }.distinct()
        userFiles = newUserFiles
    }

    // copy() is shallow and shares the list instances; the apply block gives the original fresh
    // lists with the same elements while the copy keeps the earlier ones, so later adds or
    // removals on one list do not show in the other.
    override fun copyDataModel() = this.copy().apply {
        this@Answer.photoFiles = this.photoFiles.toMutableList()
        this@Answer.ignoredUserFiles = this.ignoredUserFiles.toMutableList()
    }

    // Returns the union of flags for every differing field; with a null argument every non-null
    // field counts as changed, while nullable fields that are null do not. responseSetItem,
    // lastResponseSetItem and ignoredUserFiles are never compared.
    override fun dataChanges(value: Answer?): DataChanges
    {
        val out = DataChanges()

        if(questionId != value?.questionId)
            out.withChange(CHANGE_QUESTION)

        if(questionnaireAnsweredId != value?.questionnaireAnsweredId)
            out.withChange(CHANGE_QUESTIONNAIRE_ANSWERED)

        if(questionResponseSetItemId != value?.questionResponseSetItemId)
            out.withChange(CHANGE_QUESTION_RESPONSE_SET_ITEM)

        if(this.value != value?.value)
            out.withChange(CHANGE_VALUE)

        if(this.comment != value?.comment)
            out.withChange(CHANGE_COMMENT)

        if(this.severity != value?.severity)
            out.withChange(CHANGE_SEVERITY)

        if(this.userFiles != value?.userFiles)
            out.withChange(CHANGE_USER_FILES)

        if(this.userFilesDeleted != value?.userFilesDeleted)
            out.withChange(CHANGE_USER_FILES_DELETED)

        if(this.forScoring != value?.forScoring)
            out.withChange(CHANGE_FOR_SCORING)

        if(this.forScoringAdjusted != value?.forScoringAdjusted)
            out.withChange(CHANGE_FOR_SCORING_ADJUSTED)

        if(this.satisfactory != value?.satisfactory)
            out.withChange(CHANGE_SATISFACTORY)

        if(this.satisfactoryAdjusted != value?.satisfactoryAdjusted)
            out.withChange(CHANGE_SATISFACTORY_ADJUSTED)

        if(this.lastQuestionResponseSetItemId != value?.lastQuestionResponseSetItemId)
            out.withChange(CHANGE_LAST_QUESTION_RESPONSE_SET_ITEM)

        if(this.lastValue != value?.lastValue)
            out.withChange(CHANGE_LAST_VALUE)

        // photoFiles is local only but still compared, so unsaved photo edits register as a
        // change.
        if(this.photoFiles != value?.photoFiles)
            out.withChange(CHANGE_PHOTO_FILES)

        return out
    }
    companion object
    {
        const val DEFAULT_VALUE = ""
        const val DEFAULT_FOR_SCORING = false
        const val DEFAULT_FOR_SCORING_ADJUSTED = false
        const val DEFAULT_SATISFACTORY = false
        const val DEFAULT_SATISFACTORY_ADJUSTED = false
        val DEFAULT_QUESTION_RESPONSE_SET_ITEM = null

        // These keys are shared by the Gson names, the Firestore property names and the map
        // constructor, so renaming one changes all three.
        const val FIELD_QUESTION = "id_question"
        const val FIELD_QUESTIONNAIRE_ANSWERED = "id_questionnaire_answered"
        const val FIELD_QUESTION_RESPONSE_SET_ITEM = "id_question_response_set_item"
        const val FIELD_VALUE = "value"
        const val FIELD_COMMENT = "comment"
        const val FIELD_USER_FILES = "userfiles"
        const val FIELD_USER_FILES_DELETED = "ids_userfiles_deleted"
        const val FIELD_SEVERITY = "severity"
        const val FIELD_FOR_SCORING = "is_for_scoring"
        const val FIELD_FOR_SCORING_ADJUSTED = "is_for_scoring_adjusted"
        const val FIELD_SATISFACTORY = "is_satisfactory"
        const val FIELD_SATISFACTORY_ADJUSTED = "is_satisfactory_adjusted"

        const val FIELD_LAST_VALUE = "last_value"
        const val FIELD_LAST_QUESTION_RESPONSE_SET_ITEM = "last_id_question_response_set_item"

        // Each flag is a distinct single bit, so several changes can be combined into one
        // DataChanges and tested separately.
        val CHANGE_QUESTION = DataChanges(1L)
        val CHANGE_QUESTIONNAIRE_ANSWERED = DataChanges(1L shl 1)
        val CHANGE_QUESTION_RESPONSE_SET_ITEM = DataChanges(1L shl 2)
        val CHANGE_VALUE = DataChanges(1L shl 3)
        val CHANGE_COMMENT = DataChanges(1L shl 5)
        val CHANGE_SEVERITY = DataChanges(1L shl 6)
        val CHANGE_USER_FILES = DataChanges(1L shl 7)
        val CHANGE_USER_FILES_DELETED = DataChanges(1L shl 8)
        val CHANGE_FOR_SCORING = DataChanges(1L shl 12)
        val CHANGE_FOR_SCORING_ADJUSTED = DataChanges(1L shl 13)
        val CHANGE_SATISFACTORY = DataChanges(1L shl 14)
        val CHANGE_SATISFACTORY_ADJUSTED = DataChanges(1L shl 15)
        val CHANGE_LAST_QUESTION_RESPONSE_SET_ITEM = DataChanges(1L shl 16)
        val CHANGE_LAST_VALUE = DataChanges(1L shl 17)
        val CHANGE_PHOTO_FILES = DataChanges(1L shl 18)

    }

    // Builds an answer from a Firestore document map. Question, questionnaire, value, severity and
    // the four boolean keys use hard casts and throw if missing or of another type, while the
    // nullable fields and file lists use safe casts and default to null or empty. Severity is cast
    // as Long because Firestore returns whole numbers as Long, then narrowed to Int.
    constructor(map: Map<String, Any?>) : this(
        questionId = map[FIELD_QUESTION] as Long,
        questionnaireAnsweredId = map[FIELD_QUESTIONNAIRE_ANSWERED] as Long,
        questionResponseSetItemId = map[FIELD_QUESTION_RESPONSE_SET_ITEM] as? Long,
        value = map[FIELD_VALUE] as String,
        comment = map[FIELD_COMMENT] as? String,
        severity = (map[FIELD_SEVERITY] as Long).toInt(),
        userFiles = (map[FIELD_USER_FILES] as? List<*>?)
            ?.map { UserFile(it as Map<String, Any?>) } ?: emptyList(),
        userFilesDeleted = (map[FIELD_USER_FILES_DELETED] as? List<Long>?) ?: emptyList(),
        forScoring = map[FIELD_FOR_SCORING] as Boolean,
        forScoringAdjusted = map[FIELD_FOR_SCORING_ADJUSTED] as Boolean,
        satisfactory = map[FIELD_SATISFACTORY] as Boolean,
        satisfactoryAdjusted = map[FIELD_SATISFACTORY_ADJUSTED] as Boolean,
        lastValue = map[FIELD_LAST_VALUE] as? String,
        lastQuestionResponseSetItemId = map[FIELD_LAST_QUESTION_RESPONSE_SET_ITEM] as? Long,
        responseSetItem = null,
        lastResponseSetItem = null,
        ignoredUserFiles = emptyList(),
        photoFiles = mutableListOf()
    )

    // Creates a fresh answer for a question, starting from all defaults and then applying the
    // question's default severity and default answer for its input type.
    constructor(
        questionnaireAnsweredId: Long,
        question: Question
    ) : this()
    {
        this.questionnaireAnsweredId = questionnaireAnsweredId
        this.questionId = question.id
        this.severity = question.defaultSeverity

        when (question.getKeyInputType())
        {
            // A checkbox answer has no response items and always counts for scoring; a default
            // value of "1" starts it as satisfactory, and a null default becomes "" and starts it
            // as unsatisfactory.
            KeyInputType.CHECKBOX ->
            {
                this.responseSetItem = null
                this.questionResponseSetItemId = null

                this.lastResponseSetItem = null
                this.lastQuestionResponseSetItemId = null

                value = question.defaultValue ?: DEFAULT_VALUE
                forScoring = true
                forScoringAdjusted = true

                val int = value.toIntOrNull()

                this.satisfactory = int == 1
                this.satisfactoryAdjusted = int == 1
            }
            // The question's defaultValue is used as the key into the response set; if it is null
            // or matches no item, the answer keeps its defaults with no response chosen.
            KeyInputType.PREDEFINED ->
            {
                question.responseSet?.responseSet
                    ?.get(question.defaultValue)?.let {
                        setResponse(it)
                    }
            }
            else -> {}
        }
    }
}
