/*
 * Lets an editing screen collect attachments from the camera (photo or video) or the system
 * picker, and text from speech recognition. Each source is an activity-result launcher whose
 * callback copies the returned URIs with copyToFlexIfNeeded and filters them. Photos go through
 * CompressUtil. Picked images face a combined-size limit, and videos from either source go through
 * CompressVideoActivity before that limit. Accepted lists reach onAttachmentsAdded only through
 * attachmentsRelay, and only while attachmentsSubscribe holds a subscription. The camera target
 * URIs live in the TakePhoto and TakeVideo contracts and survive recreation through the
 * saved-state bundle.
 */
package si.peldero.facility.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.disposables.Disposable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import si.peldero.common.models.UserFile
import si.peldero.common.utils.deleteFile
import si.peldero.common.utils.getFileMimeType
import si.peldero.common.utils.getFileSize
import si.peldero.common.utils.launchOnDefault
import si.peldero.common.utils.withMainContext
import si.peldero.facility.R
import si.peldero.facility.common.media.CompressVideoActivity
import si.peldero.facility.common.media.MediaDialog
import si.peldero.facility.util.CompressUtil
import si.peldero.facility.util.copyToFlexIfNeeded
import si.peldero.facility.util.generateAttachmentFileUri

abstract class BaseEditFragment : BaseFragment() {

    /**
     * Speech results that parse to null (cancelled, empty or blank) never reach onVoiceInput.
     */
    private val voiceInput = registerForActivityResult(VoiceInput()) {
        if (it != null) onVoiceInput(it)
    }

    private val takePhoto = registerForActivityResult(TakePhoto()) { uri ->
        context?.let {
            launchOnDefault {
                // A cancelled capture yields a null uri, and a failed copy also ends the coroutine
                // here, so nothing is emitted.
                val flexUri = uri?.copyToFlexIfNeeded(it) ?: return@launchOnDefault
                // Compression returning null leaves an empty list, which is still passed to the
                // relay.
                val resultUris = listOfNotNull(CompressUtil.compressImage(it, flexUri, selfCompress = true))
                withMainContext {
                    attachmentsRelay.accept(resultUris)
                }
            }
        }
    }

    private val takeVideo = registerForActivityResult(TakeVideo()) { uri ->
        context?.let { c ->
            launchOnDefault(::recordNonFatalException) {
                // The recorded video skips the size check here; compressVideos applies it to the
                // compressed output.
                compressVideos.launch(listOfNotNull(uri?.copyToFlexIfNeeded(c)))
            }
        }
    }

    private val selectMedias = registerForActivityResult(SelectMedia()) { uris ->
        context?.let { c ->
            launchOnDefault(::recordNonFatalException) {
                // The MIME type is parsed, and its top-level part (e.g. "image" from "image/jpeg")
                // picks the UserFile.Type with that type. Only IMAGE and VIDEO are kept, and URIs
                // whose copy returns null are dropped. The survivors are grouped by type: for a
                // JPEG, an MP4 and a PDF, the PDF falls out, giving {IMAGE=[jpeg], VIDEO=[mp4]}.
                val correctFileTypesAcceptedUrIs = uris.mapNotNull { uri ->
                    uri.getFileMimeType(c)
                        ?.toMediaTypeOrNull()
                        ?.let { t -> UserFile.Type.values().find { it.type == t.type } }
                        ?.let {
                            when (it) {
                                UserFile.Type.IMAGE, UserFile.Type.VIDEO -> it to uri.copyToFlexIfNeeded(c)
                                else -> null
                            }
                        }
                        ?.let { (type, uri) ->
                            if (uri == null) null else type to uri
                        }
                }.groupBy(
                    keySelector = { (type, _) -> type },
                    valueTransform = { (_, uri) -> uri }
                )
                // Images are checked as one batch: three 20 MB images exceed the limit, so all
                // three copies are deleted and none is attached. Files whose size can't be read
                // add nothing to the sum.
                correctFileTypesAcceptedUrIs[UserFile.Type.IMAGE]?.also { imageUris ->
                    // 50 MB limit
                    if (imageUris.mapNotNull { it.getFileSize(c) }.sum() > 52428800L) {
                        imageUris.forEach { it.deleteFile(c) }
                        withMainContext {
                            Toast.makeText(c, R.string.attachment_too_big, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        withMainContext {
                            attachmentsRelay.accept(imageUris)
                        }
                    }
                }
                // Picked videos are not size-checked here; the check runs on what
                // CompressVideoActivity returns.
                correctFileTypesAcceptedUrIs[UserFile.Type.VIDEO]?.also { videoUris ->
                    compressVideos.launch(videoUris)
                }
            }
        }
    }

    /**
     * Final stage for videos from both the camera and the picker. The whole returned list is
     * accepted or deleted together.
     */
    private val compressVideos = registerForActivityResult(CompressVideos()) { uris ->
        context?.let { c ->
            launchOnDefault {
                // 50 MB limit
                if (uris.mapNotNull { it.getFileSize(c) }.sum() > 52428800L) {
                    uris.forEach { it.deleteFile(c) }
                    withMainContext {
                        Toast.makeText(c, R.string.attachment_too_big, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    withMainContext {
                        attachmentsRelay.accept(uris)
                    }
                }
            }
        }
    }

    /**
     * BehaviorRelay replays the latest list to each new subscriber, so resubscribing after a view
     * is recreated delivers the last batch again.
     */
    private val attachmentsRelay = BehaviorRelay.create<List<Uri>>()
    private var attachmentsDisposable: Disposable? = null


    /**
     * Called for every batch that passes filtering and the size limit, once attachmentsSubscribe
     * has run.
     */
    abstract fun onAttachmentsAdded(uris: List<Uri>)

    fun invokeVoiceInputDialog() {
        voiceInput.launch(null)
    }

    open fun onVoiceInput(text: String) {}

    /**
     * Restores the pending capture URIs into the contracts, so a result arriving after process
     * recreation can still fall back to the file the camera wrote.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (takePhoto.contract as TakePhoto).requestUri = savedInstanceState?.getParcelable(KEY_PHOTO_FILE_URI)
        (takeVideo.contract as TakeVideo).requestUri = savedInstanceState?.getParcelable(KEY_VIDEO_FILE_URI)
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the capture targets. Without this, parseResult after recreation would return null
        // when the camera app sends no data URI.
        outState.putParcelable(KEY_PHOTO_FILE_URI, (takePhoto.contract as TakePhoto).requestUri)
        outState.putParcelable(KEY_VIDEO_FILE_URI, (takeVideo.contract as TakeVideo).requestUri)
    }

    fun invokeMediaDialog() {
        val fm = childFragmentManager
        // Committing a dialog after state is saved throws IllegalStateException, so the attempt is
        // logged and skipped.
        if (isStateSaved) {
            FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
            return
        }
        val requestKey = "dialog-media_dialog-result_request"
        val args = MediaDialog.generateArgs(requestKey)
        val tag = "media_dialog"

        // Reuses a media dialog already shown under the tag, so a repeated tap does not stack a
        // second one.
        val dialog = fm.findFragmentByTag(tag) as? DialogFragment ?: MediaDialog()
        if (!dialog.isAdded) {
            dialog.arguments = args
            dialog.show(fm, tag)
        }
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // The pattern has no wildcards, so it matches only a key exactly equal to the one given to
        // MediaDialog in invokeMediaDialog.
        if (requestKey matches Regex("dialog-media_dialog-result_request")) {
            when (result.getSerializable("result_type") as? MediaDialog.ItemType) {
                MediaDialog.ItemType.TAKE_PHOTO -> {
                    onMakePhotoClicked()
                }
                MediaDialog.ItemType.TAKE_VIDEO -> {
                    onMakeVideoClicked()
                }
                MediaDialog.ItemType.SELECT_MEDIA -> {
                    onSelectMediaClicked()
                }
                else -> {
                }
            }
        } else {
            super.onFragmentResult(requestKey, result)
        }
    }


    open fun onSelectMediaClicked() {
        try {
            // The base type is open; SelectMedia narrows it to JPEG and MP4 through
            // EXTRA_MIME_TYPES. A missing picker app makes launch throw, which is recorded instead
            // of crashing.
            selectMedias.launch("*/*")
        } catch (th: Throwable) {
            recordNonFatalException(th)
        }
    }

    open fun onMakePhotoClicked() {
        try {
            // With no attached context nothing is launched. The generated file becomes
            // EXTRA_OUTPUT and is remembered in TakePhoto.requestUri.
            context?.let { c ->
                takePhoto.launch(c.generateAttachmentFileUri(UserFile.Extension.JPEG))
            }
        } catch (th: Throwable) {
            recordNonFatalException(th)
        }
    }

    open fun onMakeVideoClicked() {
        try {
            context?.let { c ->
                takeVideo.launch(c.generateAttachmentFileUri(UserFile.Extension.MP4))
            }
        } catch (th: Throwable) {
            recordNonFatalException(th)
        }
    }

    /**
     * Disposing here stops onAttachmentsAdded from running against a destroyed view; a subclass
     * must call attachmentsSubscribe again for its next view.
     */
    override fun onDestroyView() {
        attachmentsDisposable?.dispose()
        attachmentsDisposable = null
        super.onDestroyView()
    }

    /**
     * Disposes any earlier subscription first, so calling this twice never delivers each batch
     * twice.
     */
    fun attachmentsSubscribe() {
        attachmentsDisposable?.dispose()
        attachmentsDisposable = attachmentsRelay.subscribe { uris ->
            onAttachmentsAdded(uris)
        }
    }

    fun hasVoiceInput(): Boolean {
        // Returns false when the fragment has no activity, as well as when no installed activity
        // handles speech recognition.
        val packageManager = activity?.packageManager ?: return false
        val list = packageManager.queryIntentActivities(VoiceInput.voiceIntent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.isNullOrEmpty().not()
    }

    internal class TakePhoto : ActivityResultContract<Uri?, Uri?>() {

        var requestUri: Uri? = null

        override fun createIntent(context: Context, requestUri: Uri?): Intent {
            return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                if (requestUri != null) {
                    putExtra(MediaStore.EXTRA_OUTPUT, requestUri)
                    this@TakePhoto.requestUri = requestUri
                }
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            // On success the URI returned in the intent wins; camera apps that only write to
            // EXTRA_OUTPUT send none, so the requested URI is returned instead.
            return if (resultCode != Activity.RESULT_OK) null else intent?.getData() ?: requestUri
        }
    }

    internal class TakeVideo : ActivityResultContract<Uri?, Uri?>() {
        var requestUri: Uri? = null

        override fun createIntent(context: Context, requestUri: Uri?): Intent {
            return Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                if (requestUri != null) {
                    putExtra(MediaStore.EXTRA_OUTPUT, requestUri)
                    this@TakeVideo.requestUri = requestUri
                }
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            // Same fallback as TakePhoto: the intent's data URI if present, otherwise the recorded
            // output URI.
            return if (resultCode != Activity.RESULT_OK) null else intent?.getData() ?: requestUri
        }
    }

    internal class SelectMedia : ActivityResultContracts.GetMultipleContents() {
        override fun createIntent(context: Context, input: String): Intent {
            return super.createIntent(context, input).apply {
                putExtra(Intent.EXTRA_MIME_TYPES, MIME_TYPES)
                // EXTRA_MIME_TYPES limits the picker to the two types in MIME_TYPES, and dropping
                // CATEGORY_OPENABLE stops restricting results to openable documents.
                removeCategory(Intent.CATEGORY_OPENABLE)
            }
        }
    }

    internal class CompressVideos : ActivityResultContract<List<Uri>, List<Uri>>() {

        override fun createIntent(context: Context, input: List<Uri>?): Intent {
            return Intent(context, CompressVideoActivity::class.java).apply {
                if (input != null) {
                    // The list is copied into an ArrayList because the Uri list extra must be a
                    // Parcelable ArrayList.
                    putExtra("uris", ArrayList(input))
                }
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> =
            if (resultCode == Activity.RESULT_OK && intent != null) {
                intent.getClipDataUris()
            } else emptyList()

        private fun Intent.getClipDataUris(): List<Uri> {
            // A LinkedHashSet keeps insertion order and drops duplicates: data=A with clip items
            // [A, B] gives [A, B].
            val resultSet = LinkedHashSet<Uri>()
            data?.let {
                resultSet.add(it)
            }
            val clipData = clipData
            if (clipData == null && resultSet.isEmpty()) {
                return emptyList()
            } else if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    val uri = clipData.getItemAt(i).uri
                    if (uri != null) {
                        resultSet.add(uri)
                    }
                }
            }
            return ArrayList(resultSet)
        }
    }

    internal class VoiceInput : ActivityResultContract<Void?, String?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            return voiceIntent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): String? {
            // A cancelled recognition or a missing intent gives null, and only the first, most
            // likely, non-blank result is kept.
            return if (resultCode != Activity.RESULT_OK || intent == null) null else {
                intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.takeIf { it.isNotBlank() }
            }
        }

        companion object {
            /**
             * A getter, so each access builds a new Intent, and launches never share a mutated
             * instance with the query in hasVoiceInput.
             */
            val voiceIntent: Intent
                get() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                }
        }
    }

    private companion object {
        const val KEY_PHOTO_FILE_URI = "photo_file_uri"
        const val KEY_VIDEO_FILE_URI = "video_file_uri"
        val MIME_TYPES = arrayOf(
            "image/jpeg",
            "video/mp4"
        )
    }
}
