/*
 * Keeps a saved queue of local file uploads, with one FileRequestData per Uri in requestFileMap.
 * Each entry is paired with a relay that pushes its state changes to subscribers on the main
 * thread. Callers register files with createRequestData and send them with upload, which checks
 * each file and packs the readable ones, together with the first entry's Bind, into one multipart
 * request. The call then records connecting, error or success on each file it sent. start must run
 * first: it loads the saved queue from SharedPreferences (migrating the older attachment format),
 * turns uploads left running into errors, and begins a 10-second loop that reschedules SUBMITTED
 * and ERROR entries with a growing back-off. Changes are written back as one JSON list by
 * saveToPref, and stop cancels the timers and saves.
 */
package si.peldero.network.upload

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.android.asCoroutineDispatcher

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.internal.closeQuietly

import okio.BufferedSink
import okio.Source
import okio.source

import si.peldero.common.models.Bind
import si.peldero.common.models.PhotoApiCallData
import si.peldero.common.models.UserFile
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.throwable.FlexException
import si.peldero.common.utils.LogError
import si.peldero.common.utils.JsonUtil
import si.peldero.common.utils.deleteFile
import si.peldero.common.utils.getByteArray
import si.peldero.common.utils.getFileDescription
import si.peldero.common.utils.getFileMimeType
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.RequestBodyProgress

import timber.log.Timber

/**
 * Must be built on a thread with a Looper, because the no-argument Handler() binds to the calling
 * thread's Looper and throws otherwise. All timers are posted to that thread.
 */
class UploadManager(
    private val context: Context, 
    private val facilityApi: FacilityApi,
    private val sharedPreferences: SharedPreferences
) {
    /**
     * Handle of the single pending retry pass. scheduleRetryCheck disposes it before posting a new
     * one, so only one pass is queued at a time.
     */
    private var checkDisposable: DisposableHandle? = null
    private val checkHandler = Handler().asCoroutineDispatcher("upload_manager-check")

    /**
     * A null listener means there is no connectivity information. retry and upload then treat the
     * network as available.
     */
    private var networkListener: NetworkListener? = null
    private val retryHandler = Handler().asCoroutineDispatcher("upload_manager-retry")
    /**
     * Per-uri handle of a delayed upload posted by retry. A later pass disposes the old handle for
     * the same uri before posting again, and the fired runnable removes its own entry.
     */
    private val retryDisposableList = mutableMapOf<Uri, DisposableHandle>()
    /**
     * The central state, keyed by file uri, so registering the same uri twice returns the existing
     * entry. Only the fileRequestData values are saved; relays are created fresh whenever entries
     * are loaded.
     */
    private val requestFileMap = mutableMapOf<Uri, DataWrapper>()

    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(FileRequestData.Attempt.State::class.java, FileRequestData.Attempt.State.Serializer())
        .registerTypeAdapter(FileRequestData.Attempt.State::class.java, FileRequestData.Attempt.State.Deserializer())
        .registerTypeAdapter(FileRequestData.Attempt.Type::class.java, FileRequestData.Attempt.Type.Serializer())
        .registerTypeAdapter(FileRequestData.Attempt.Type::class.java, FileRequestData.Attempt.Type.Deserializer())
        .registerTypeAdapter(Bind::class.java, Bind.Serializer())
        .registerTypeAdapter(Bind::class.java, Bind.Deserializer())
        .registerTypeAdapter(Uri::class.java, JsonUtil.UriSerializer())
        .registerTypeAdapter(Uri::class.java, JsonUtil.UriDeserializer())
        .registerTypeAdapter(Date::class.java, JsonUtil.DateSerializer())
        .registerTypeAdapter(Date::class.java, JsonUtil.DateDeserializer())
        .excludeFieldsWithoutExposeAnnotation()
        .create()

    /**
     * Migrates the older format: a string set under "unsent_attachments" holding one
     * PhotoApiCallData JSON per item, each possibly listing several file uris. Each uri becomes
     * its own FileRequestData that shares the item's bind and attemptTime. Items whose ids are all
     * unset produce no bind and are dropped.
     */
    private fun loadFromPrefCompat() {
        if (!sharedPreferences.contains("unsent_attachments")) {
            return
        }

        (sharedPreferences.getStringSet("unsent_attachments", setOf()) ?: setOf())
            .map { gson.fromJson(it, PhotoApiCallData::class.java) }
            .toMutableList()
            .flatMap { data ->
                data.filesUris.mapNotNull { fileUri ->
                    val bind = when {
                        // The bind is taken from the first id that is set, in the order
                        // assignment, lost and found, questionnaire; -1 marks an unset id. For
                        // example, assignmentId 5 with lofoId 9 yields an assignment bind only.
                        data.assignmentId != -1L -> createAssignmentBind(
                            data.documentRefId,
                            data.assignmentId,
                            data.isNewDocument
                        )
                        data.lofoId != -1L -> createLostAndFoundBind(
                            data.documentRefId,
                            data.lofoId,
                            data.isNewDocument
                        )
                        // A questionnaire bind needs both the answered questionnaire id and the
                        // question id to be set.
                        data.questionnaireAnsweredId != -1L && data.questionId != -1L -> createQuestionnaireBind(
                            data.documentRefId,
                            data.questionnaireAnsweredId,
                            data.questionId,
                            data.isNewDocument
                        )
                        else -> null
                    } ?: return@mapNotNull null

                    val uri = Uri.parse(fileUri)
                    val fileRequestData =
                        FileRequestData(
                            data.documentRefId,
                            listOf(data.documentRefId),
                            uri,
                            bind,
                            data.attemptTime
                        )
                    val updateRelay = PublishRelay.create<FileRequestData>()

                    // The uri becomes the map key. putAll then replaces any entry already loaded
                    // for the same uri, unlike loadFromPref, which keeps the entry it finds first.
                    uri to DataWrapper(fileRequestData, updateRelay)
                }
            }
            .apply { requestFileMap.putAll(this) }
            .also { saveToPref() }

        // The migrated entries are first saved under the new key, and only then is the legacy key
        // removed, so later starts skip the migration.
        with(sharedPreferences.edit()) {
            remove("unsent_attachments")
            apply()
        }
    }

    /**
     * Rewrites the whole list under "file_request_data" on each call, replacing the previous
     * value.
     */
    private fun saveToPref() {
        with(sharedPreferences.edit()) {
            putString(
                "file_request_data",
                gson.toJson(requestFileMap.values.map { it.fileRequestData })
            )
            apply()
        }
    }

    /**
     * Events arrive on the main thread, and errors are only printed. The caller must dispose the
     * result to stop receiving updates.
     */
    fun subscribeToChanges(
        fileUri: Uri,
        block: (FileRequestData) -> Unit
    ): Disposable {
        // An untracked uri gets an already disposed Disposable, as its callers expect one. A
        // PublishRelay replays nothing, so only later changes reach block.
        return requestFileMap[fileUri]?.relay
            ?.subscribeOn(Schedulers.computation())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { block(it) },
                { it.printStackTrace() }
            ) ?: Disposables.disposed()
    }

    /**
     * Convenience overload for a single document reference.
     */
    fun createRequestData(documentRefIds: String, fileUri: Uri, bindPart: Bind): FileRequestData {
        return createRequestData(listOf(documentRefIds), fileUri, bindPart)
    }

    /**
     * Returns the existing data if the uri is already tracked, and in that case documentRefIds and
     * bindPart are ignored. New data starts with an empty legacy documentRefId and takes its MIME
     * type, file name and size from the uri when the resolvers return them. Nothing is saved here;
     * the entry is persisted at the next saveToPref.
     */
    fun createRequestData(documentRefIds: List<String>, fileUri: Uri, bindPart: Bind): FileRequestData {
        return requestFileMap.getOrPut(fileUri) {
                FileRequestData("", documentRefIds, fileUri, bindPart).also {
                    it.fileUri.getFileMimeType(context)?.let { fileType -> it.setFileType(fileType) }
                    it.fileUri.getFileDescription(context)?.let { description ->
                        it.fileName = description.first
                        it.setFileSize(description.second)
                    }
                }.let {
                    DataWrapper(
                        it,
                        PublishRelay.create()
                    )
                }
            }.fileRequestData
    }

    /**
     * Entries that are dropped also lose their local file, because removeRequestData deletes it.
     */
    fun clear(keepUploaded: Boolean = true) {
        requestFileMap.values.toList().forEach {
            // An entry stays only if keepUploaded is set, it succeeded, and it is still inside the
            // three-day window. For example, with keepUploaded true, an ERROR entry is removed
            // while a SUCCESS entry completed one day ago stays.
            if (!keepUploaded || it.fileRequestData.state != FileRequestData.Attempt.State.SUCCESS || !shouldKeepUploadedFile(it.fileRequestData)) {
                removeRequestData(it.fileRequestData, save = false)
            }
        }

        // Removals run with save=false, so the map is written once, here.
        saveToPref()
    }

    /**
     * True for any entry not in SUCCESS, including SUBMITTED, ERROR and FILE_NOT_FOUND ones. An
     * empty map gives false.
     */
    fun hasFailedOrRunningRequests(): Boolean =
        requestFileMap.any { it.value.fileRequestData.state != FileRequestData.Attempt.State.SUCCESS }

    /**
     * Entries whose documentRefIds list is null never match.
     */
    fun getFileRequestData(documentRefId: String): List<FileRequestData> {
        return requestFileMap.values.map { it.fileRequestData }.filter { it.documentRefIds?.contains(documentRefId) == true }
    }

    /**
     * Cancels the entry's request, forgets it and deletes the local file at its uri. The passed
     * object's disposable is cleared as well, which also covers data that is not the instance
     * stored in the map. The file is deleted even when the uri was not tracked.
     */
    fun removeRequestData(fileRequestData: FileRequestData, save: Boolean = true) {
        val fileUri = fileRequestData.fileUri
        requestFileMap.remove(fileUri)?.let {
            it.fileRequestData.disposable?.dispose()
            it.fileRequestData.disposable = null

            if(save) {
                saveToPref()
            }
        }
        fileRequestData.disposable?.dispose()
        fileRequestData.disposable = null

        fileUri.deleteFile(context)
    }

    /**
     * Reconciles local entries with the server's file list. Successful entries still inside the
     * keep window that carry an uploaded UserFile are left alone. Any other entry that matches a
     * server file is cancelled, has its local file deleted and is removed from the map. Returns
     * the server files that correspond to the kept entries.
     */
    fun removeUploadedFiles(userFiles: List<UserFile>): List<UserFile> {
        val keptFiles = arrayListOf<UserFile>()
        // A single timestamp is used for the whole pass, so every entry is judged against the same
        // moment.
        val currentDate = Calendar.getInstance().time
        val syncRequests =
            requestFileMap.values.toList().mapNotNull {
                val fileRequestData = it.fileRequestData
                if (fileRequestData.state == FileRequestData.Attempt.State.SUCCESS) {
                    val uploadedFile = fileRequestData.uploadedUserFile
                    if (shouldKeepUploadedFile(fileRequestData, currentDate) && uploadedFile != null) {
                        keptFiles.add(uploadedFile)
                        null
                    } else {
                        fileRequestData
                    }
                } else {
                    fileRequestData
                }

            }

        var removed = false

        // Matching falls back from server id, to file name, to the uri's last path segment
        // compared with the original name. A server file with no match is skipped.
        userFiles.forEach { userFile ->
            val syncRequest = syncRequests.find { it.uploadedUserFile?.id == userFile.id }
                ?: syncRequests.find { it.fileName == userFile.fileName}
                ?: syncRequests.find { it.fileUri.lastPathSegment == userFile.originalName }
                ?: return@forEach

            syncRequest.disposable?.dispose()
            syncRequest.disposable = null
            syncRequest.fileUri.deleteFile(context)

            // The entry is removed straight from the map rather than through removeRequestData, so
            // the single save below covers every removal.
            requestFileMap.remove(syncRequest.fileUri)
            removed = true
        }

        if (removed) {
            saveToPref()
        }

        // Kept entries are mapped back to the caller's objects, first by id and then by original
        // name. Kept entries with no counterpart in userFiles are left out of the result.
        return keptFiles.mapNotNull {
            userFiles.find { userFile -> userFile.id == it.id } ?: userFiles.find { userFile -> userFile.originalName == it.originalName }
        }
    }

    /**
     * Loading has to come first, so that the reset and the file checks see the saved entries. The
     * first retry pass runs CHECK_DELAY later.
     */
    fun start(networkListener: NetworkListener?) {
        this.networkListener = networkListener
        loadFromPref()
        resetInterruptedRequests()
        checkFileUris()
        scheduleRetryCheck(CHECK_DELAY)
    }

    /**
     * Cancels the check loop and every pending scheduled upload. Running uploads are then marked
     * as errors, just as after a restart, and everything is saved once at the end.
     */
    fun stop() {
        checkDisposable?.dispose()
        retryDisposableList.values.forEach { it.dispose() }

        this.networkListener = null
        resetInterruptedRequests(false)
        saveToPref()
    }

    /**
     * Running entries are recorded with error() and emitted. This makes them eligible for the
     * retry pass, which picks up ERROR states.
     */
    private fun resetInterruptedRequests(save: Boolean = true) {
        val interruptedFileDataList = requestFileMap.values.filter { it.fileRequestData.isRunning }

        if (interruptedFileDataList.isNotEmpty()) {
            val date = Date()

            for (data in interruptedFileDataList) {
                data.fileRequestData.error(date, Throwable("Running file upload was interrupted for uri: ${data.fileRequestData.fileUri}"))
                data.relay.accept(data.fileRequestData)
            }

            if(save) {
                saveToPref()
            }
        }
    }

    /**
     * A FILE_NOT_FOUND entry whose file is readable again goes back to submitted, so the next
     * retry pass schedules it. Every other entry is probed too, whatever its state.
     * checkFileExists calls fileNotFound on data whose file is missing, and that change is
     * emitted. An entry that is still missing on a later call is not emitted again.
     */
    fun checkFileUris(save: Boolean = true) {
        var valuesChanged = false
        requestFileMap.values.forEach {
            when {
                it.fileRequestData.state == FileRequestData.Attempt.State.FILE_NOT_FOUND -> {
                    val fileExists = checkFileExists(it.fileRequestData)
                    if (fileExists) {
                        it.fileRequestData.submitted()
                        it.relay.accept(it.fileRequestData)
                        valuesChanged = true
                    }
                }
                !checkFileExists(it.fileRequestData) -> {
                    it.relay.accept(it.fileRequestData)
                    valuesChanged = true
                }
            }
        }

        if(valuesChanged && save) {
            saveToPref()
        }
    }

    /**
     * Replaces any pending pass, so repeated calls, such as scheduleRetryCheck(0) after an upload
     * error, never stack passes. The runnable re-posts itself when it ends, which keeps a pass
     * running every CHECK_DELAY until stop.
     */
    private fun scheduleRetryCheck(delayMillis: Long) {
        checkDisposable?.dispose()
        checkDisposable = checkHandler.invokeOnTimeout(delayMillis, retry(), Dispatchers.Main)
    }

    private fun retry(): Runnable {
        return Runnable {
            // A null listener counts as connected. While offline nothing is scheduled, but the
            // loop keeps polling.
            if(networkListener?.isNetworkConnected() != false) {
                requestFileMap
                    .filter {
                        val state = it.value.fileRequestData.state
                        state == FileRequestData.Attempt.State.SUBMITTED || state == FileRequestData.Attempt.State.ERROR
                    }
                    .forEach { map ->
                        val key = map.key
                        // Each pass recomputes the schedule, so an earlier pending upload for this
                        // uri is cancelled first and cannot run twice.
                        retryDisposableList[key]?.apply { dispose() }

                        val fileData = map.value.fileRequestData
                        val scheduledAttempts = fileData.attempts.filter { it.type == FileRequestData.Attempt.Type.SCHEDULED }
                        // The next time is the last scheduled attempt's response time (else its
                        // call time, else its creation time) plus a delay looked up by the count
                        // of scheduled attempts. For example, two scheduled attempts whose last
                        // response came at T give T + 20 s, and nine or more give T + 10 min. With
                        // no scheduled attempt yet, the entry's created time is used.
                        val scheduledDate = scheduledAttempts.lastOrNull()?.run {
                            (apiResponseDate ?: apiCallDate ?: created).let {
                                Date(it.time + (ATTEMPT_DELAY_MAP[scheduledAttempts.size] ?: ATTEMPT_MAX_DELAY))
                            }
                        } ?: fileData.created

                        fileData.schedule(scheduledDate)
                        map.value.relay.accept(fileData)

                        // A time already past gives a zero or negative delay, so the upload is
                        // posted without waiting.
                        val delay = scheduledDate.time - System.currentTimeMillis()
                        // After firing, the uri's handle is removed, so the map holds only uploads
                        // that are still pending.
                        retryHandler.invokeOnTimeout(delay, Runnable {
                            upload(fileData, FileRequestData.Attempt.Type.SCHEDULED)
                            retryDisposableList.remove(key)?.apply { dispose() }

                        }, Dispatchers.Main).also {
                            retryDisposableList[key] = it
                        }
                    }
            } else {
                Timber.d("No active network. Checking in $CHECK_DELAY ms...")
            }

            scheduleRetryCheck(CHECK_DELAY)
        }
    }

    /**
     * Single-entry overload; here the attempt type has no default.
     */
    fun upload(fileRequestData: FileRequestData, attemptType: FileRequestData.Attempt.Type) {
        upload(listOf(fileRequestData), attemptType)
    }

    /**
     * Entries whose uri is not tracked in the map are ignored. A USER_RETRY attempt goes ahead
     * even when the listener reports no network, while other types wait for the retry loop.
     */
    fun upload(requestDataList: List<FileRequestData>, attemptType: FileRequestData.Attempt.Type = FileRequestData.Attempt.Type.SCHEDULED) {
        if(requestDataList.isEmpty()) {
            Timber.d("File upload not starting. RequestData list is empty.")
            return
        }

        if(attemptType != FileRequestData.Attempt.Type.USER_RETRY && networkListener?.isNetworkConnected() == false) {
            Timber.e("File upload not starting. Network not available! (saving ${requestDataList.size} fileDataRequests)")
            saveToPref()
            return
        }

        requestDataList
            .mapNotNull {
                requestFileMap[it.fileUri]
            }
            .also { requestDataWrappers ->
                requestDataWrappers
                    // If there are more files, attach them in one multipart body
                    .mapIndexed { index, wrapper ->
                        val requestData = wrapper.fileRequestData
                        // Each tracked entry gets a new attempt and is marked submitted before its
                        // file is checked. A failed check then records fileNotFound on top of
                        // that.
                        requestData.newAttempt(attemptType)
                        requestData.submitted()

                        // All three checks run even when an earlier one failed, so every failing
                        // check calls fileNotFound with its own reason.
                        val mediaType = checkFileMediaType(requestData)
                        val fileDescription = checkFileDescription(requestData)
                        val byteArray = checkFileByteArray(requestData)
                        wrapper.relay.accept(requestData)

                        if(mediaType != null && fileDescription != null && byteArray != null) {
                            val (fileName, fileSize) = fileDescription
                            // The body reports write progress through uploading(bytesWritten,
                            // contentLength), which is emitted to subscribers while OkHttp writes.
                            createRequestBody(mediaType, fileSize, byteArray).let {
                                 observeRequestBodyProgress(it) { byteWritten, contentLength ->
                                    requestData.uploading(byteWritten, contentLength)
                                    wrapper.relay.accept(requestData)
                                }
                            }.let {
                                // index comes from the list of all tracked entries, so part names
                                // skip a number when a file was left out. For example, if entry 0
                                // fails, the next image part is image_1.
                                createMultiPartFile(index, mediaType, fileName, it)
                            }
                        } else {
                            null
                        }
                    }.filterNotNull().let { multiPartList ->
                        if(multiPartList.isEmpty()) {
                            // No file passed its checks, so nothing is sent and the FILE_NOT_FOUND
                            // states are saved.
                            Timber.e("File upload not starting. MultiPartFile list is empty! (saving ${multiPartList.size} fileDataRequests)")
                            saveToPref()
                            null
                        } else {
                            // The first entry's bind is sent as the first part and applies to
                            // every file in the request; the binds of the other entries are not
                            // sent.
                            requestDataWrappers.firstOrNull()?.fileRequestData?.bindPart?.let { bind ->
                                mutableListOf(createMultiPartBind(bind)).apply { addAll(multiPartList) }
                            } ?: run {
                                Timber.e("File upload not starting. MultiPartFile bind is NULL! (saving ${multiPartList.size} fileDataRequests)")
                                saveToPref()
                                null
                            }
                        }
                    }?.let { body ->
                        // Files that failed their checks are not in the body and keep FILE_NOT_FOUND.
                        val sentWrappers = requestDataWrappers.filter { it.fileRequestData.state != FileRequestData.Attempt.State.FILE_NOT_FOUND }
                        // Callbacks run on the main thread. onSubscribe marks the sent files as
                        // connecting and stores the disposable that removeRequestData and
                        // removeUploadedFiles use to cancel them. onNext stores the server's files
                        // without emitting.
                        facilityApi.uploadFile(
                            sharedPreferences.getAccessToken(),
                            FacilityApi.getUserAgent(sharedPreferences.getDeviceId(), sharedPreferences.getAppVersion()),
                            body
                        ).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                {
                                    // Each sent entry receives the whole returned list.
                                    val userFileList = it.userFiles.orEmpty().values.toList()

                                    sentWrappers.forEach {
                                        it.fileRequestData.uploadedFiles(userFileList)
                                    }
                                },
                                { error ->
                                    LogError(error, "File upload error: ${error.message}")

                                    val date = Date()
                                    sentWrappers.forEach {
                                        it.fileRequestData.error(date, error)
                                        it.relay.accept(it.fileRequestData)
                                    }

                                    saveToPref()
                                    // Runs the retry pass immediately instead of up to 10 s later;
                                    // the back-off computed in retry still decides when the upload
                                    // happens.
                                    scheduleRetryCheck(0)
                                },
                                {
                                    val date = Date()
                                    sentWrappers.forEach {
                                        it.fileRequestData.success(date)
                                        it.relay.accept(it.fileRequestData)
                                    }

                                    saveToPref()

                                    // A completed upload shows the network works, so a listener
                                    // still reporting offline is asked to check again.
                                    if(networkListener?.isNetworkConnected() == false) {
                                        networkListener?.forceNetworkCheck()
                                    }
                                },
                                { disposable ->
                                    val date = Date()
                                    sentWrappers.forEach {
                                        it.fileRequestData.connecting(date, disposable)
                                        it.relay.accept(it.fileRequestData)
                                    }

                                    saveToPref()
                                }
                            )
                    }
            }
    }

    /**
     * For a new document the bind references local document refs; otherwise it references server
     * ids, and the other list is left empty.
     */
    fun createAssignmentBind(
        documentRefId: String, assignmentId: Long, newDocument: Boolean
    ): Bind.Assignment =
        createAssignmentsBind(listOf(documentRefId), listOf(assignmentId), newDocument)

    /**
     * The same rule as the single-value version, applied to whole lists.
     */
    fun createAssignmentsBind(
        documentRefIds: List<String>, assignmentIds: List<Long>, newDocument: Boolean
    ): Bind.Assignment =
        if (newDocument) {
            Bind.Assignment(emptyList(), documentRefIds)
        } else {
            Bind.Assignment(assignmentIds, emptyList())
        }


    /**
     * Same rule as the assignment bind: document ref for a new document, lofoId otherwise.
     */
    fun createLostAndFoundBind(
        documentRefId: String, lofoId: Long,
        newDocument: Boolean
    ): Bind.LostAndFound {
        return if (newDocument) {
            Bind.LostAndFound(emptyList(), listOf(documentRefId))
        } else {
            Bind.LostAndFound(listOf(lofoId), emptyList())
        }
    }

    /**
     * Each Data pairs the question id, as a string, with either the document ref (new document) or
     * the answered questionnaire id (existing one).
     */
    fun createQuestionnaireBind(documentRefId: String, questionnaireAnsweredId: Long, questionId: Long,
        newDocument: Boolean
    ): Bind.Questionnaire {
        return if (newDocument) {
            Bind.Questionnaire(
                emptyList(),
                listOf(Bind.Questionnaire.Data(questionId.toString(), documentRefId))
            )
        } else {
            Bind.Questionnaire(
                listOf(Bind.Questionnaire.Data(questionId.toString(), questionnaireAnsweredId.toString())),
                emptyList()
            )
        }
    }

    /**
     * Has a side effect: when the description is missing, fileNotFound is called on the data.
     */
    private fun checkFileExists(fileData: FileRequestData): Boolean = checkFileDescription(fileData) != null

    /**
     * Returns null when the uri has no MIME type, when OkHttp cannot parse the type, or when
     * something throws. Each case records fileNotFound with its own exception, and throwables are
     * wrapped in FlexException.
     */
    private fun checkFileMediaType(fileData: FileRequestData): MediaType? {
        val fileType = fileData.fileUri.getFileMimeType(context)
        return try {
            if (fileType != null) {
                fileType.toMediaTypeOrNull()
                    ?: run {
                        fileData.fileNotFound(
                            FileNotFoundException(
                                "MediaType not found for fileType '$fileType'; uri: ${fileData.fileUri}"
                            )
                        )
                        null
                    }
            } else {
                fileData.fileNotFound(FileNotFoundException("File type not found for uri: ${fileData.fileUri}"))
                null
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            fileData.fileNotFound(FlexException("Exception occurred for uri: ${fileData.fileUri}", t))
            null
        }
    }

    /**
     * Returns the file name and its size in bytes. The try guards only the fileNotFound call; a
     * throw from getFileDescription itself is not caught here.
     */
    private fun checkFileDescription(fileData: FileRequestData): Pair<String, Long>? {
        return fileData.fileUri.getFileDescription(context)
            ?: run {
                try {
                    fileData.fileNotFound(FileNotFoundException("File description not found for uri: ${fileData.fileUri}"))
                } catch (t: Throwable) {
                    t.printStackTrace()
                    fileData.fileNotFound(FlexException("Exception occurred for uri: ${fileData.fileUri}", t))
                }
                null
            }
    }

    /**
     * Reads the whole file into memory, and the request body later streams from this array.
     */
    private fun checkFileByteArray(fileData: FileRequestData): ByteArray? {
        return try {
            fileData.fileUri.getByteArray(context)
                ?: run {
                    fileData.fileNotFound(FileNotFoundException("File not found for uri: ${fileData.fileUri}"))
                    null
                }
        } catch (t: Throwable) {
            t.printStackTrace()
            fileData.fileNotFound(FlexException("Exception occurred for uri: ${fileData.fileUri}", t))
            null
        }
    }

    /**
     * True while less than three days have passed since completion, or since creation if the entry
     * never completed. For example, an entry completed at T is kept at T + 2 days and dropped at
     * exactly T + 3 days, because the comparison is strict.
     */
    private fun shouldKeepUploadedFile(requestData: FileRequestData, currentDate: Date = Date()): Boolean =
        currentDate.time < (requestData.completed ?: requestData.created).let { it.time + KEEP_UPLOADED_DELAY }

    /**
     * Entries already in memory win over saved ones with the same uri. Data saved with only the
     * deprecated documentRefId gets a one-item documentRefIds list. The legacy migration runs
     * afterwards.
     */
    private fun loadFromPref() {
        sharedPreferences.getString("file_request_data", null)?.apply {
            gson.fromJson<List<FileRequestData>>(this, object : TypeToken<List<FileRequestData>>() {}.type).forEach {
                if(it.documentRefIds == null) {
                    @Suppress("DEPRECATION")
                    it.documentRefIds = listOf(it.documentRefId)
                }

                if(!requestFileMap.containsKey(it.fileUri)) {
                    requestFileMap[it.fileUri] = DataWrapper(
                        it,
                        PublishRelay.create()
                    )
                }
            }
        }

        loadFromPrefCompat()
    }

    /**
     * Wraps the body so that its writes report progress to body.
     */
    private fun observeRequestBodyProgress(requestBody: RequestBody, body: (bytesWritten: Long, contentLength: Long) -> Unit): RequestBodyProgress =
        RequestBodyProgress(requestBody, body)

    /**
     * The part name is the top-level media type plus the index, so image/jpeg at index 2 becomes
     * image_2. fileName is sent as the part's filename.
     */
    private fun createMultiPartFile(index: Int, mediaType: MediaType, fileName: String, requestBody: RequestBody): MultipartBody.Part = MultipartBody.Part.createFormData(String.format("%s_%s", mediaType.type, index), fileName, requestBody)

    /**
     * The Bind type token makes Gson use the Bind adapter registered above whatever subclass bind
     * is, since registerTypeAdapter matches only the exact class.
     */
    private fun createMultiPartBind(bind: Bind) = MultipartBody.Part.createFormData("bind", gson.toJson(bind, object : TypeToken<Bind>() {}.type))

    /**
     * contentLength uses the array's size, so the declared length matches the bytes written.
     */
    private fun createRequestBody(mediaType: MediaType, fileLength: Long, mByteArray: ByteArray) =
        object : RequestBody() {
            override fun contentType(): MediaType? = mediaType
            override fun contentLength(): Long = mByteArray.size.toLong()
            override fun writeTo(sink: BufferedSink) {
                var source: Source? = null
                try {
                    // A new stream on each call lets writeTo run more than once and send the same
                    // bytes every time.
                    source = ByteArrayInputStream(mByteArray.copyOf()).buffered().source()
                    source?.also {
                        sink.writeAll(it)
                    }
                } catch (t: Throwable) {
                    // Every failure reaches OkHttp as an IOException, with the original kept as
                    // its cause, so the call fails as an I/O error.
                    if (t is IOException) throw t else throw IOException(t.message, t)
                } finally {
                    source?.closeQuietly()
                }
            }
        }

    /**
     * Pairs each entry with the relay that announces its changes; only fileRequestData is
     * persisted.
     */
    inner class DataWrapper(
        internal val fileRequestData: FileRequestData,
        internal val relay: Relay<FileRequestData>
    )

    /**
     * isNetworkConnected gates uploads and retry passes. forceNetworkCheck is called when an
     * upload completes while the listener still reports no network.
     */
    interface NetworkListener {
        fun forceNetworkCheck()
        fun isNetworkConnected(): Boolean
    }

    companion object {
        private val CHECK_DELAY = TimeUnit.SECONDS.toMillis(10) // Run retryCheck task every X milliseconds
        private val ATTEMPT_MAX_DELAY = TimeUnit.MINUTES.toMillis(10) // Min time between attempts is the time of latest response + X milliseconds when no item from ATTEMPT_DELAY_MAP matches on index
        /**
         * Keyed by the count of SCHEDULED attempts, so after three of them the gap is 2 min.
         * Counts outside 1 to 8 fall back to ATTEMPT_MAX_DELAY.
         */
        private val ATTEMPT_DELAY_MAP = mapOf( // Min time between attempts based on a number of network attempts
            1 to TimeUnit.SECONDS.toMillis(1),
            2 to TimeUnit.SECONDS.toMillis(20),
            3 to TimeUnit.MINUTES.toMillis(2),
            4 to TimeUnit.MINUTES.toMillis(5),
            5 to TimeUnit.MINUTES.toMillis(10),
            6 to TimeUnit.MINUTES.toMillis(15),
            7 to TimeUnit.MINUTES.toMillis(30),
            8 to TimeUnit.HOURS.toMillis(1)
        )
        private val KEEP_UPLOADED_DELAY = TimeUnit.DAYS.toMillis(3) // Keep files that are already uploaded for X milliseconds

    }
}
