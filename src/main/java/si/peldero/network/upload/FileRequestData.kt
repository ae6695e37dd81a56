/*
 * Models one file upload request as a Gson-serialized record whose request-level state mirrors the
 * state of its newest Attempt. Callers add an Attempt with newAttempt and then call the mark
 * methods (submitted, connecting, uploading, success, error, fileNotFound), each of which updates
 * the request state and, when one exists, the last attempt; with no attempts only the request
 * state changes. On success the attempt history is cut down to the final attempt. Failures are
 * stored as SimpleException chains, and the nested enums write their names but read back either
 * names or integer codes.
 */
package si.peldero.network.upload

import android.net.Uri

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.reactivex.disposables.Disposable

import java.util.Date

import si.peldero.common.models.Bind
import si.peldero.common.models.UserFile

/**
 * documentRefIds defaults to a one-element list holding documentRefId; it is nullable and mutable,
 * so it can be replaced or cleared after construction, and created defaults to the construction
 * time.
 */
class FileRequestData
    (

        @Expose
        @SerializedName("document_ref_id")
        val documentRefId: String,

        @Expose
        @SerializedName("document_ref_ids")
        var documentRefIds: List<String>? = listOf(documentRefId),

        @Expose
        @SerializedName("file_uri")
        val fileUri: Uri,

        @Expose
        @SerializedName("bind_part")
        val bindPart: Bind,

        @Expose
        @SerializedName("created")
        val created: Date = Date()

        ) {
    // uploadedFiles matches this against UserFile.originalName, so it has to equal the name the
    // server reports back or uploadedUserFile stays null.
    @Expose
    @SerializedName("file_name")
    var fileName: String = ""

    // Stays 0 until setFileSize is called, since the setter is private.
    @Expose
    @SerializedName("file_size")
    var fileSize: Long = 0
        private set

    @Expose
    @SerializedName("file_type")
    var fileType: String = ""
        private set

    /**
     * When the next automatic attempt is due; set by the retry check through schedule.
     */
    @Expose
    @SerializedName("schedule_date")
    var scheduleDate: Date? = null
        private set

    // After each mark call this equals the last attempt's state; when attempts is empty only this
    // field moves.
    @Expose
    @SerializedName("state")
    var state: Attempt.State = Attempt.DEFAULT_STATE
        private set

    // Never mutated in place: newAttempt and success each assign a new list.
    @Expose
    @SerializedName("attempts")
    var attempts: List<Attempt> = emptyList()
        private set

    @Expose
    @SerializedName("completed")
    var completed: Date? = null
        private set


    @Expose
    @SerializedName("uploaded_user_file")
    var uploadedUserFile: UserFile? = null
        private set


    // Returns null when no attempt has been added yet.
    fun lastAttempt(): Attempt? = attempts.lastOrNull()


    // SUBMITTED, SUCCESS, ERROR and FILE_NOT_FOUND all count as not running.
    val isRunning: Boolean
        get() {
            return state == Attempt.State.CONNECTING || state == Attempt.State.UPLOADING
        }

    // Unlike the persisted fields it has no @Expose; connecting stores the handle of the in-flight
    // call here.
    var disposable: Disposable? = null


    // Mark functions


    fun setFileSize(fileSize: Long) {
        this.fileSize = fileSize
    }

    fun setFileType(fileType: String) {
        this.fileType = fileType
    }


    fun schedule(scheduleDate: Date) {
        this.scheduleDate = scheduleDate
    }

    /**
     * No retries
     */
    fun fileNotFound(error: Throwable) {
        // Marks the request and last attempt FILE_NOT_FOUND and records the error, but leaves
        // scheduleDate untouched.
        state = Attempt.State.FILE_NOT_FOUND

        val lastAttempt = attempts.lastOrNull()
        if (lastAttempt != null) {
            // no file - no retry
            lastAttempt.setState(state)
            lastAttempt.setError(SimpleException.fromThrowable(error))
        }
    }

    fun submitted() {
        state = Attempt.State.SUBMITTED
        val lastAttempt = attempts.lastOrNull()
        if (lastAttempt != null) {
            lastAttempt.setState(state)
        }
    }

    // The disposable is stored even when there is no attempt to receive apiCallDate.
    fun connecting(apiCallDate: Date, disposable: Disposable) {
        state = Attempt.State.CONNECTING

        val lastAttempt = attempts.lastOrNull()
        if (lastAttempt != null) {
            lastAttempt.setState(state)
            lastAttempt.apiCallDate = apiCallDate
        }
        this.disposable = disposable
    }

    // Progress is the ratio of the two values, e.g. 512 bytes written of a 2048-byte content
    // length is a quarter done.
    fun uploading(bytesWritten: Long, contentLength: Long) {
        val lastAttempt = attempts.lastOrNull()
        if (lastAttempt != null) {
            lastAttempt.setState(Attempt.State.UPLOADING)
            lastAttempt.bytesWritten = bytesWritten
            lastAttempt.contentLength = contentLength
        }
        state = Attempt.State.UPLOADING
    }

    fun uploadedFiles(uploadedFiles: List<UserFile>) {
        // find takes the first file whose originalName matches; with no match the field is
        // overwritten with null, dropping any earlier match.
        uploadedUserFile = uploadedFiles.find { fileName == it.originalName }
    }

    // completed may be null and is still stored; with no attempts only state and completed change.
    fun success(completed: Date?) {
        state = Attempt.State.SUCCESS
        this.completed = completed

        val lastAttempts = attempts.lastOrNull()
        if (lastAttempts != null) {
            lastAttempts.setState(state)
            lastAttempts.apiResponseDate = completed
            // Collapses the history to the final attempt, e.g. two failed attempts followed by a
            // successful one leave a list holding only the successful one.
            attempts = listOf(lastAttempts)
        }
    }

    // Unlike success, the attempts list is kept whole, so every failed attempt keeps its own error
    // and response date.
    fun error(apiResponseDate: Date, error: Throwable) {
        state = Attempt.State.ERROR

        val lastAttempt = attempts.lastOrNull()
        if (lastAttempt != null) {
            lastAttempt.setState(state)
            lastAttempt.apiResponseDate = apiResponseDate
            lastAttempt.setError(SimpleException.fromThrowable(error))
        }
    }


    // The new Attempt starts with the default state SUBMITTED and the current date; the request
    // state does not change until a mark method runs.
    fun newAttempt(type: Attempt.Type) {

        attempts = attempts.toMutableList().apply {
            add(Attempt(type = type))
        }.toList()
    }


    // Helper classes


    class SimpleException(
            className: String,
            message: String?,
            causedBy: SimpleException? = null
    ) {

        @Expose
        @SerializedName("class_name")
        val className: String = className

        @Expose
        @SerializedName("message")
        val message: String? = message

        @Expose
        @SerializedName("caused_by")
        var causedBy: SimpleException? = causedBy
            private set

        companion object {

            /**
             * Recurses down the cause chain, e.g. an IOException caused by a
             * SocketTimeoutException gives a two-level object whose causedBy holds the timeout's
             * class name and message.
             */
            fun fromThrowable(throwable: Throwable): SimpleException =
                    SimpleException(className = throwable.javaClass.name, message = throwable.message).apply {
                        throwable.cause?.let {
                            setCausedBy(fromThrowable(it))
                        }
                    }
        }


        fun setCausedBy(causedBy: SimpleException?) {
            this.causedBy = causedBy
        }
    }


    // state and error are plain constructor parameters that seed the private-set properties below,
    // so after construction they change only through setState and setError.
    class Attempt(

            @Expose
            @SerializedName("type")
            val type: Type = Type.SCHEDULED,

            @Expose
            @SerializedName("created")
            val created: Date = Date(),

            state: State = DEFAULT_STATE,


            @Expose
            @SerializedName("api_call_date")
            var apiCallDate: Date? = null,

            @Expose
            @SerializedName("api_response_date")
            var apiResponseDate: Date? = null,

            error: SimpleException? = null,


            @Expose
            @SerializedName("bytes_written")
            var bytesWritten: Long = 0,

            @Expose
            @SerializedName("content_length")
            var contentLength: Long = 0
    ) {

        @Expose
        @SerializedName("state")
        var state: State = state
            private set

        @Expose
        @SerializedName("error")
        var error: SimpleException? = error
            private set

        enum class Type(
                val type: Int
        ) {

            SCHEDULED(0),
            USER_RETRY(1);

            /**
             * Writes the constant name, e.g. USER_RETRY, not its integer code.
             */
            class Serializer : JsonSerializer<Type> {

                override fun serialize(type: Type?, typeOfSrc: java.lang.reflect.Type?, context: JsonSerializationContext?): JsonElement =
                        type?.let { JsonPrimitive(it.name) } ?: JsonNull.INSTANCE
            }

            /**
             * Accepts either form, so both 1 and "USER_RETRY" read back as USER_RETRY; an unknown
             * number or name, or a non-primitive, yields null.
             */
            class Deserializer : JsonDeserializer<Type> {

                override fun deserialize(json: JsonElement?, typeOfT: java.lang.reflect.Type?, context: JsonDeserializationContext?): Type? =
                        if (json is JsonPrimitive && json.isNumber) {
                            val integer = json.asInt
                            Type.values().firstOrNull { it.type == integer }
                        } else if (json is JsonPrimitive && json.isString) {
                            val name = json.asString
                            Type.values().firstOrNull { it.name == name }

                        } else {
                            null
                        }
            }
        }

        enum class State(
                val state: Int
        ) {

            /**
             * The integer codes are only consulted when reading numeric JSON; a stored -1 reads
             * back as FILE_NOT_FOUND.
             */
            FILE_NOT_FOUND(-1),
            SUBMITTED(0),
            CONNECTING(1),
            UPLOADING(2),
            SUCCESS(3),
            ERROR(4);

            class Serializer : JsonSerializer<State> {

                override fun serialize(state: State?, typeOfSrc: java.lang.reflect.Type?, context: JsonSerializationContext?): JsonElement =
                        state?.let { JsonPrimitive(it.name) } ?: JsonNull.INSTANCE
            }

            class Deserializer : JsonDeserializer<State> {

                /**
                 * Same rules as Type's Deserializer: numbers match the state code, strings match
                 * the name, anything else gives null.
                 */
                override fun deserialize(json: JsonElement?, typeOfT: java.lang.reflect.Type?, context: JsonDeserializationContext?): State? =
                        if (json is JsonPrimitive && json.isNumber) {
                            val integer = json.asInt
                            State.values().firstOrNull { it.state == integer }
                        } else if (json is JsonPrimitive && json.isString) {
                            val name = json.asString
                            State.values().firstOrNull { it.name == name }

                        } else {
                            null
                        }
            }
        }

        companion object {

            /**
             * Shared default for both FileRequestData.state and each new Attempt.
             */
            val DEFAULT_STATE = State.SUBMITTED
        }

        fun setError(error: SimpleException?) {
            this.error = error
        }

        fun setState(state: State) {
            this.state = state
        }
    }

}
