/*
 * Describes one backend file record and moves it between four forms: Gson JSON through the
 * serialized names, Firestore documents through the property names, plain maps through the map
 * constructor and toMap, and Android parcels through the parcel constructor and writeToParcel. All
 * four use the same FIELD_ key strings held in the companion object. The map and parcel paths each
 * come in pairs that must agree on keys or on field order. The raw type and extension strings are
 * matched against the nested enums to choose an icon, and the file id plus the API host stored in
 * SharedPreferences produce download URLs.
 */
package si.peldero.common.models

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import si.peldero.common.R
import si.peldero.common.preferences.getApiUrl

/**
 * Model class for user files from the app backend
 *
 * @param id - file id on backend
 * @param created - date of file creation
 * @param createdById - id of user, who created this file(/model)
 * @param fileName - name of file
 * @param originalName - original name of file
 * @param type - file type
 * @param extension - file extension
 * @param assignmentFirestoreId - file is related to this assignment (firestore id)
 * @param questionId - file is related to this question id
 * @param questionnaireAnsweredId - file is related to this answered questionnaire
 */
data class UserFile(
    @Expose @SerializedName(FIELD_ID) @get:PropertyName(FIELD_ID) @set:PropertyName(FIELD_ID) var id: Long = -1,
    @Expose @SerializedName(FIELD_CREATED_DATE) @get:PropertyName(FIELD_CREATED_DATE) @set:PropertyName(
        FIELD_CREATED_DATE
    ) var created: Timestamp = Timestamp.now(),
    @Expose @SerializedName(FIELD_CREATED_BY) @get:PropertyName(FIELD_CREATED_BY) @set:PropertyName(
        FIELD_CREATED_BY
    ) var createdById: Long = -1,
    @Expose @SerializedName(FIELD_FILE_NAME) @get:PropertyName(FIELD_FILE_NAME) @set:PropertyName(
        FIELD_FILE_NAME
    ) var fileName: String = "",
    @Expose @SerializedName(FIELD_ORIGINAL_NAME) @get:PropertyName(FIELD_ORIGINAL_NAME) @set:PropertyName(
        FIELD_ORIGINAL_NAME
    ) var originalName: String = "",
    @Expose @SerializedName(FIELD_TYPE) @get:PropertyName(FIELD_TYPE) @set:PropertyName(
        FIELD_TYPE
    ) var type: String = DEFAULT_TYPE.type,
    @Expose @SerializedName(FIELD_EXTENSION) @get:PropertyName(FIELD_EXTENSION) @set:PropertyName(
        FIELD_EXTENSION
    ) var extension: String = DEFAULT_EXTENSION.extension,

    @Expose @SerializedName(FIELD_ASSIGNMENT) @get:PropertyName(FIELD_ASSIGNMENT) @set:PropertyName(
        FIELD_ASSIGNMENT
    ) var assignmentId: Long? = null,
    @Expose @SerializedName(FIELD_ASSIGNMENT_FIRESTORE) @get:PropertyName(
        FIELD_ASSIGNMENT_FIRESTORE
    ) @set:PropertyName(
        FIELD_ASSIGNMENT_FIRESTORE
    ) var assignmentFirestoreId: String? = null,
    @Expose @SerializedName(FIELD_QUESTION) @get:PropertyName(FIELD_QUESTION) @set:PropertyName(
        FIELD_QUESTION
    ) var questionId: Long? = null,
    @Expose @SerializedName(FIELD_QUESTIONNAIRE_ANSWERED) @get:PropertyName(FIELD_QUESTIONNAIRE_ANSWERED) @set:PropertyName(
        FIELD_QUESTIONNAIRE_ANSWERED
    ) var questionnaireAnsweredId: Long? = null,
    @Expose @SerializedName(FIELD_QUESTIONNAIRE_ANSWERED_AND_QUESTION) @get:PropertyName(
        FIELD_QUESTIONNAIRE_ANSWERED_AND_QUESTION
    ) @set:PropertyName(
        FIELD_QUESTIONNAIRE_ANSWERED_AND_QUESTION
    ) var questionnaireAnsweredAndQuestionId: String? = null
) : Mappable, Parcelable {

    /**
     * Supported file extensions
     */
    enum class Extension(val extension: String, @DrawableRes val imageResId: Int) {
        /**
         * Every image format here shares the placeholder icon. getFileExtension compares against
         * these strings case-sensitively, so a stored "PDF" matches nothing and falls back to
         * JPEG, which shows the placeholder.
         */
        JPEG("jpg", R.drawable.ic_placeholder), PNG("png", R.drawable.ic_placeholder), WEBP(
            "webp",
            R.drawable.ic_placeholder
        ),
        /**
         * BMP, TXT, PDF, DOC, DOCX, XLS, XLSX and CSV each have their own icon.
         */
        BMP("bmp", R.drawable.ic_file_bmp), TXT("txt", R.drawable.ic_file_txt), PDF(
            "pdf",
            R.drawable.ic_file_pdf
        ), DOC("doc", R.drawable.ic_file_doc), DOCX("docx", R.drawable.ic_file_docx), XLS(
            "xls",
            R.drawable.ic_file_xls
        ), XLSX("xlsx", R.drawable.ic_file_xlsx), CSV(
            "csv",
            R.drawable.ic_file_csv
        ),
        /**
         * MP4 uses the same video drawable as Type.VIDEO.
         */
        ZIP("zip", R.drawable.ic_file_zip), MP4("mp4", R.drawable.ic_file_vid)
    }

    /**
     * Supported file types
     */
    enum class Type(
        val type: String,
        @DrawableRes val imageResId: Int,
        val defaultExtension: Extension
    ) {
        /**
         * Pairs each type string with an icon and a default extension; the type property stays a
         * free String and is not checked against these entries.
         */
        IMAGE("image", R.drawable.ic_placeholder, Extension.JPEG), VIDEO(
            "video",
            R.drawable.ic_file_vid,
            Extension.MP4
        ),
        /**
         * DOCUMENT falls back to DOC, not DOCX.
         */
        DOCUMENT("document", R.drawable.ic_file_doc, Extension.DOC)
    }

    /**
     * @param map - map with values for constructor parameter
     */
    constructor(map: Map<String, Any?>) : this(
        map[FIELD_ID] as Long,
        map[FIELD_CREATED_DATE] as Timestamp,
        map[FIELD_CREATED_BY] as Long,
        map[FIELD_FILE_NAME] as String,
        map[FIELD_ORIGINAL_NAME] as String,
        map[FIELD_TYPE] as String,
        map[FIELD_EXTENSION] as String,
        map[FIELD_ASSIGNMENT] as? Long,
        map[FIELD_ASSIGNMENT_FIRESTORE] as? String,
        map[FIELD_QUESTION] as? Long,
        map[FIELD_QUESTIONNAIRE_ANSWERED] as? Long,
        map[FIELD_QUESTIONNAIRE_ANSWERED_AND_QUESTION] as? String
    )

    // Reads fields in exactly the order writeToParcel writes them; a change to either order shifts
    // every later field. Null strings get defaults, a missing Timestamp becomes the current time,
    // and the nullable Longs go through readValue so that null survives, which readLong cannot
    // carry.
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readParcelable(Timestamp::class.java.classLoader) ?: Timestamp.now(),
        parcel.readLong(),
        parcel.readString() ?: DEFAULT_FILE_NAME,
        parcel.readString() ?: DEFAULT_ORIGINAL_NAME,
        parcel.readString() ?: DEFAULT_TYPE.type,
        parcel.readString() ?: DEFAULT_EXTENSION.extension,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString()
    )

    // Produces the same keys the map constructor reads; null optional ids are kept as null values
    // instead of being dropped. The first seven keys are hard-cast in that constructor, so a map
    // missing one of them throws there.
    override fun toMap() = mapOf(
        FIELD_ID to id,
        FIELD_CREATED_DATE to created,
        FIELD_CREATED_BY to createdById,
        FIELD_FILE_NAME to fileName,
        FIELD_ORIGINAL_NAME to originalName,
        FIELD_TYPE to type,
        FIELD_EXTENSION to extension,
        FIELD_ASSIGNMENT to assignmentId,
        FIELD_ASSIGNMENT_FIRESTORE to assignmentFirestoreId,
        FIELD_QUESTION to questionId,
        FIELD_QUESTIONNAIRE_ANSWERED to questionnaireAnsweredId,
        FIELD_QUESTIONNAIRE_ANSWERED_AND_QUESTION to questionnaireAnsweredAndQuestionId
    )

    /**
     * Returns file extension or DEFAULT_EXTENSION as JPEG
     *
     * @return - file extension or JPEG
     */
    fun getFileExtension(): Extension =
        Extension.values().firstOrNull { it.extension == this.extension } ?: DEFAULT_EXTENSION

    /**
     * Returns resource id of file drawable icon
     *
     * @return - resource id of file drawable
     */
    fun getImageTypeResId() = getFileExtension().imageResId

    // No size parameter is added, so the server receives only the file id.
    fun getFullUrl(sharedPreferences: SharedPreferences): String =
        getUrl(Size.LARGE, sharedPreferences)

    // Adds size=small to the same URL that getFullUrl builds.
    fun getThumbUrl(sharedPreferences: SharedPreferences): String =
        getUrl(Size.SMALL, sharedPreferences)

    private fun getUrl(size: Size, sharedPreferences: SharedPreferences) =
        "$SCHEMA_HTTPS${getApiUrl(sharedPreferences)}".toHttpUrlOrNull()
            ?.newBuilder()
            ?.addPathSegment(PATH_SEGMENT_FILES)
            ?.addQueryParameter(
                PARAMETER_FILE_ID, id.toString()
            )
            .let { builder ->
                if (size == Size.SMALL) builder?.addQueryParameter(PARAMETER_SIZE, size.size)
                // addQueryParameter changes the builder in place, so the same builder is returned
                // whether or not a size was added.
                builder
            }
            ?.build().toString()

    // Field order must stay identical to the parcel constructor.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        // Firebase Timestamp is itself Parcelable and is read back with its own class loader.
        parcel.writeParcelable(created, flags)
        parcel.writeLong(createdById)
        parcel.writeString(fileName)
        parcel.writeString(originalName)
        parcel.writeString(type)
        parcel.writeString(extension)
        // writeValue writes a type tag before the value, so a null id reads back as null rather
        // than as a number.
        parcel.writeValue(assignmentId)
        parcel.writeString(assignmentFirestoreId)
        parcel.writeValue(questionId)
        parcel.writeValue(questionnaireAnsweredId)
        parcel.writeString(questionnaireAnsweredAndQuestionId)
    }

    // Zero because no file descriptors are written.
    override fun describeContents(): Int = 0

    // private enum class for the size query parameter of the file url
    private enum class Size(val size: String) {
        /**
         * These strings are sent as the size query value; only SMALL is ever added to a URL.
         */
        SMALL("small"), LARGE("large")
    }

    // Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up
    // when it recreates parcels; it also holds the shared constants.
    companion object CREATOR : Parcelable.Creator<UserFile> {

        /**
         * Parts of the download URL built by getUrl.
         */
        private const val SCHEMA_HTTPS = "https://"
        private const val PATH_SEGMENT_FILES = "files"
        private const val PARAMETER_FILE_ID = "id_userfile"
        private const val PARAMETER_SIZE = "size"

        /**
         * Each key is used for JSON, Firestore and the map form at once, so renaming one changes
         * all three formats together.
         */
        const val FIELD_ID = "id"
        const val FIELD_CREATED_DATE = "created"
        const val FIELD_CREATED_BY = "id_created_by"
        const val FIELD_FILE_NAME = "filename"
        const val FIELD_ORIGINAL_NAME = "originalname"
        const val FIELD_TYPE = "type"
        const val FIELD_EXTENSION = "extension"
        const val FIELD_ASSIGNMENT = "id_assignment"
        const val FIELD_ASSIGNMENT_FIRESTORE = "id_fire_assignment"
        const val FIELD_QUESTION = "id_question"
        const val FIELD_QUESTIONNAIRE_ANSWERED = "id_questionnaire_answered"
        const val FIELD_QUESTIONNAIRE_ANSWERED_AND_QUESTION =
            "ids_questionnaire_answered_and_question"

        /**
         * Used only when a parcel holds null strings; they match the constructor's empty-string
         * defaults.
         */
        const val DEFAULT_FILE_NAME = ""
        const val DEFAULT_ORIGINAL_NAME = ""

        /**
         * IMAGE's own default extension is JPEG, so these two defaults agree. DEFAULT_EXTENSION
         * also serves as the fallback for unknown extension strings.
         */
        val DEFAULT_TYPE = Type.IMAGE
        val DEFAULT_EXTENSION = Extension.JPEG

        /**
         * Hands the parcel to the secondary constructor, which reads it field by field.
         */
        override fun createFromParcel(parcel: Parcel): UserFile = UserFile(parcel)

        /**
         * Android uses this for typed arrays of this class; the slots start as null.
         */
        override fun newArray(size: Int): Array<UserFile?> = arrayOfNulls(size)
    }
}
