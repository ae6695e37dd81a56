/*
 * Groups top-level helpers for reading, copying and deleting content URIs, for naming and placing
 * attachment files, for starting coroutines, and for small list, string, throwable and
 * assignment-filter checks. The URI helpers go through the context's content resolver, and the
 * ones that catch errors return null or false instead of throwing. An attachment name is a random
 * UUID plus an extension, and its file lives in the app's external files directory, or internal
 * storage when that is unavailable. Every launch helper funnels into launchOn, which runs on
 * GlobalScope, so those jobs are not tied to any caller's lifecycle.
 */
package si.peldero.common.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.Spanned
import android.text.TextUtils
import android.util.Patterns
import android.webkit.MimeTypeMap
import androidx.core.text.HtmlCompat
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.asCoroutineDispatcher
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.Cleanup
import si.peldero.common.models.FilterModel
import si.peldero.common.models.FilterType
import si.peldero.common.models.SubFilterModel
import si.peldero.common.models.SubFilterType
import timber.log.Timber

fun generateUUID(): String = UUID.randomUUID().toString()

fun Uri.getFileMimeType(context: Context) = context.contentResolver.getType(this)

fun Uri.getFileExtension(context: Context) = getFileMimeType(context)?.let { mimeType ->
    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
}

/**
 * getFileDescription yields null unless both name and size are found, so a URI that has a name but
 * no size still falls back to its last path segment.
 */
fun Uri.getFileName(context: Context) = getFileDescription(context)?.first ?: lastPathSegment

/**
 * Null whenever either the display name or the size is missing, not only the size.
 */
fun Uri.getFileSize(context: Context) = getFileDescription(context)?.second

/**
 * Reads the whole stream into memory, and gives null if the resolver or the stream is null.
 */
fun Uri.getByteArray(context: Context) = context.contentResolver?.openInputStream(this)?.buffered()?.use { it.readBytes() }

fun Uri.getFileDescription(context: Context): Pair<String, Long>? {
    return try {
        // Only SIZE and DISPLAY_NAME are requested, and a null cursor makes the whole result null.
        context.contentResolver?.query(this, arrayOf(OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME), null, null, null)?.let { cursor ->
            cursor.moveToFirst()

            // getColumnIndex returns -1 for an absent column, hence the guard before reading.
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val fileName = if (nameIndex > -1) cursor.getString(nameIndex) else null

            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            val fileSize = if (sizeIndex > -1) cursor.getLong(sizeIndex) else null

            cursor.close()

            // Both values are required, so a name of "a.jpg" with a null size gives null.
            if (fileName != null && fileSize != null) Pair(fileName, fileSize) else null
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

/**
 * True only when at least one byte was copied, so copying an empty source reports false; a null
 * stream on either side also ends in false through the elvis.
 */
fun Uri.copyFile(context: Context, newUri: Uri) = try {
    context.contentResolver?.openInputStream(this)?.use { inputStream ->
        context.contentResolver?.openOutputStream(newUri)?.use { outputStream ->
            inputStream.copyTo(outputStream) > 0
        }
    } ?: false
} catch (e: Throwable) {
    e.printStackTrace()
    false
}

fun Uri.deleteFile(context: Context) = try {
    // Counts as success only when exactly one row was deleted.
    context.contentResolver?.delete(this, null, null) == 1
} catch (e: Throwable) {
    e.printStackTrace()
    false
}

fun generateAttachmentFile(context: Context, type: AttachmentType) =
    generateAttachmentFile(context, type.extension)

fun generateAttachmentFile(context: Context, extension: String) =
    generateAttachmentName(extension).let { name -> getAttachmentFile(context, name) }

fun generateAttachmentName(type: AttachmentType) = generateAttachmentName(type.extension)

/**
 * The extension is appended after a dot, so "jpg" gives "<uuid>.jpg", while ".jpg" would give two
 * dots.
 */
fun generateAttachmentName(extension: String) = "${generateUUID()}.${extension}"

/**
 * getExternalFilesDir(null) can return null when external storage is unavailable, hence the
 * filesDir fallback; only the directory is created, and the returned File is not created on disk.
 */
fun getAttachmentFile(context: Context, fileName: String) =
    (context.getExternalFilesDir(null) ?: context.filesDir).apply {
        if (!exists()) {
            mkdirs()
        }
    }.let { dir ->
        File(dir, fileName)
    }

fun launchOn(
    context: CoroutineContext,
    onError: (suspend Throwable.() -> Unit)? = null,
    block: suspend CoroutineScope.() -> Unit
) = GlobalScope.launch(context) {
    try {
        block()
    } catch (e: Throwable) {
        // invoke returns Unit, which is never null, so the throw only runs when no onError was
        // given; with a handler the error, including a CancellationException, is swallowed after
        // the handler runs.
        onError?.invoke(e) ?: throw e
    }
}

// Receiver form of launchOn, as many callers write it: dispatcher.launchOn { ... }.
@JvmName("launchOnContext")
fun CoroutineContext.launchOn(onError: (suspend Throwable.() -> Unit)? = null, block: suspend CoroutineScope.() -> Unit) =
    launchOn(this, onError, block)

fun launchOnDefault(onError: (suspend Throwable.() -> Unit)? = null, block: suspend CoroutineScope.() -> Unit) =
    launchOn(Dispatchers.Default, onError, block)

fun launchOnIO(onError: (suspend Throwable.() -> Unit)? = null, block: suspend CoroutineScope.() -> Unit) =
    launchOn(Dispatchers.IO, onError, block)

fun launchOnMain(onError: (suspend Throwable.() -> Unit)? = null, block: suspend CoroutineScope.() -> Unit) =
    launchOn(Dispatchers.Main, onError, block)

/**
 * Suspends the caller, runs the block on the Default dispatcher and returns the block's value.
 */
suspend inline fun <T> withDefaultContext(crossinline block: suspend CoroutineScope.() -> T) = withContext(Dispatchers.Default) { block() }

suspend inline fun <T> withIOContext(crossinline block: suspend CoroutineScope.() -> T) = withContext(Dispatchers.IO) { block() }

suspend inline fun <T> withMainContext(crossinline block: suspend CoroutineScope.() -> T) = withContext(Dispatchers.Main) { block() }

/**
 * Starts the block on IO in GlobalScope and hands back the Deferred at once, without waiting for
 * it.
 */
suspend inline fun <T> launchAsync(crossinline block: suspend CoroutineScope.() -> T) = GlobalScope.async(Dispatchers.IO) { block() }

/**
 * An exception thrown inside the block is rethrown here by await.
 */
suspend inline fun <T> launchAsyncAwait(crossinline block: suspend CoroutineScope.() -> T) = launchAsync(block).await()

/**
 * Each call creates a new executor thread, which stays alive until the dispatcher is closed.
 */
fun newSingleThreadDispatcher() = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

/**
 * Despite taking a name, every dispatcher from here posts to the main looper, and the name is only
 * a label.
 */
fun newHandlerDispatcher(name: String) = Handler(Looper.getMainLooper()).asCoroutineDispatcher(name)

val String.isValidEmail: Boolean
    get() = when {
        // Empty strings are rejected before the regex runs.
        TextUtils.isEmpty(this) -> false
        else -> Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }

fun String.toHTMLSpan(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)

/**
 * Removes only the first matching item, so [1, 2, 2] with "== 2" becomes [1, 2] and returns true.
 */
fun <T> MutableList<T>.removeItemIf(predicate: (T) -> Boolean): Boolean {
    with(listIterator()) {
        while (hasNext()) {
            if (predicate(next())) {
                remove()
                return true
            }
        }
    }
    return false
}

/**
 * The predicate receives the existing item first and the new item second, and only the first match
 * is replaced in place.
 */
fun <T> MutableList<T>.updateItemIf(item: T, predicate: (T, T) -> Boolean): Boolean {
    with(listIterator()) {
        while (hasNext()) {
            if (predicate(next(), item)) {
                set(item)
                return true
            }
        }
    }
    return false
}

// Attaches the exception as the cause of the deepest of the first three causes in the chain, or as
// a suppressed exception there when that throwable's cause is already set.
internal fun Throwable.addCause(exception: Throwable?){
    val firstCause = this.cause
    val secondCause = firstCause?.cause
    val lastCause = secondCause?.cause
    // A null exception leaves the throwable unchanged.
    exception ?: return
    val target = when{
        lastCause != null -> lastCause
        secondCause != null -> secondCause
        firstCause != null -> firstCause
        else -> this
    }
    try {
        target.initCause(exception)
    } catch (e: IllegalStateException) {
        target.addSuppressed(exception)
    }
}

/**
 * Filtering happens in two stages: the filter type must match first, then the optional sub-filter
 * narrows the result; accountId and getCleanupWithId are used only by the MY sub-filter.
 */
fun Assignment.isMatchingFilter(
    filterModel: FilterModel,
    subModel: SubFilterModel?,
    accountId: Long? = null,
    getCleanupWithId: ((Long) -> Cleanup?)? = null
) = when (filterModel.filterType) {
    FilterType.ALL,
    FilterType.COMMENTS -> true
    // An urgent Task fails TASKS but passes URGENT, so urgent work is kept out of these lists.
    FilterType.TASKS ->
        !isUrgent && (assignmentType == AssignmentType.Task || assignmentType == AssignmentType.FlawCleaning || assignmentType == AssignmentType.RoomOrder || assignmentType == AssignmentType.Issue)
    FilterType.REPAIRS -> assignmentType == AssignmentType.Repair
    FilterType.SPACE_TASKS ->
        !isUrgent && (assignmentType == AssignmentType.Task || assignmentType == AssignmentType.RoomOrder)
    FilterType.SPACE_REPAIRS -> assignmentType == AssignmentType.Repair
    FilterType.SPACE_FLAW_CLEANINGS ->
        assignmentType == AssignmentType.FlawCleaning || assignmentType == AssignmentType.Issue
    FilterType.URGENT -> isUrgent
}.let { isMatching ->
    when {
        !isMatching -> false
        // Without a sub-filter, any type match is enough.
        subModel == null -> true
        else -> when (subModel.subFilterType) {
            SubFilterType.ACTIVE -> isForFilterActive
            SubFilterType.MY -> isForFilterAssignedToUser(accountId, getCleanupWithId)
            SubFilterType.COMMENTED -> isForFilterCommented
            // Flaw cleanings are excluded here because they have their own completed and
            // uncompleted sub-filters below.
            SubFilterType.COMPLETED -> isForFilterCompleted && !isFlawCleaning
            SubFilterType.ON_HOLD -> isForFilterOnHold
            SubFilterType.OUTSOURCED -> isForFilterOutsourced
            SubFilterType.SHOW_FUTURE -> isForFilterShowInFuture
            SubFilterType.UNCOMPLETED -> isForFilterUncompleted && !isFlawCleaning
            SubFilterType.GUESTS_ASSIGNMENTS -> true
            SubFilterType.UNCOMPLETED_FLAW_CLEANING -> isForFilterUncompleted && isFlawCleaning
            SubFilterType.COMPLETED_FLAW_CLEANING -> isForFilterCompleted && isFlawCleaning
        }
    }
}

/**
 * Uses the locale's Calendar week start, so Locale.US gives Sunday, and converts that Calendar day
 * value to DayOfWeek.
 */
val Locale.firstDayOfWeek: DayOfWeek
    get() = Calendar.getInstance(this).let { calendar ->
        DayOfWeek.fromCalendarValue(calendar.firstDayOfWeek)
    }

/**
 * Logs through Timber at error level, and the message may be null.
 */
fun LogError(throwable: Throwable, message: String? = null) {
    Timber.e(throwable, message)
}

/**
 * Bitwise OR, so 0b01 with 0b10 gives 0b11.
 */
infix fun Int.with(mask: Int):Int = this or mask
