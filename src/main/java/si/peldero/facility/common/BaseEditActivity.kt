/*
 * Base screen for editing that gathers media attachments and speech text, then hands the
 * attachment URIs to subclasses through attachmentsRelay. invokeMediaDialog shows MediaDialog, and
 * onFragmentResult turns the chosen item into a photo, video or picker launch. Each result
 * callback runs on a background coroutine via launchOnDefault and copies files with
 * copyToFlexIfNeeded. Photos are compressed in place, while videos go through
 * CompressVideoActivity, and images picked from the gallery are checked against the total size
 * cap. Accepted URIs are pushed to the relay on the main thread. Subclasses receive them in
 * onAttachmentsAdded only between attachmentsSubscribe and attachmentsDispose.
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

abstract class BaseEditActivity : FirestoreActivity() {

    companion object {
        private val MIME_TYPES = arrayOf("image/jpeg", "video/mp4")

        // Upper limit for the total size of attachments (50 MB)
        private const val MAX_FILE_SIZE = 52428800L
    }

    /**
     * Holds the single current relay subscription; attachmentsSubscribe disposes it before
     * replacing it, so this activity never keeps two subscribers.
     */
    private var attachmentsDisposable: Disposable? = null

    /**
     * VoiceInput yields null on cancel or blank text, so onVoiceInput only ever receives a
     * non-blank string.
     */
    private val voiceInput = registerForActivityResult(VoiceInput()) { voiceInput ->
        voiceInput?.let { onVoiceInput(it) }
    }

    /**
     * Runs off the main thread because copying and compressing the image are slow; a cancelled
     * capture gives null and ends the coroutine without emitting anything.
     */
    private val takePhoto = registerForActivityResult(TakePhoto()) { photo ->
        launchOnDefault {
            val photoUri = photo ?: return@launchOnDefault
            val localPhotoUri = photoUri.copyToFlexIfNeeded(context = this@BaseEditActivity) ?: return@launchOnDefault
            // Compression may return null, in which case listOfNotNull gives an empty list and
            // that empty list is still emitted to the relay.
            val compressedFile = CompressUtil.compressImage(
                context = this@BaseEditActivity,
                uri = localPhotoUri,
                selfCompress = false
            )
            val resultAttachments = listOfNotNull(compressedFile)
            // BehaviorRelay calls its subscribers on the thread that calls accept, so switching to
            // main makes onAttachmentsAdded run on the main thread.
            withMainContext {
                attachmentsRelay.accept(resultAttachments)
            }
        }
    }

    /**
     * Captured videos are not size-checked here; they are sent to compressVideos, whose callback
     * applies MAX_FILE_SIZE to the compressed output.
     */
    private val takeVideo = registerForActivityResult(TakeVideo()) { video ->
        launchOnDefault(
            onError = { recordNonFatalException(this) },
            block = {
                val videoFile = if (video != null) video.copyToFlexIfNeeded(this@BaseEditActivity) else null
                compressVideos.launch(listOfNotNull(videoFile))
            }
        )
    }

    private val selectMedias = registerForActivityResult(SelectMedia()) { document ->
        launchOnDefault(
            onError = { recordNonFatalException(this) },
            block = {
                val mediaFiles = document
                    .mapNotNull { file ->
                        val type = file.getFileMimeType(context = this@BaseEditActivity)
                            ?.toMediaTypeOrNull()
                            ?: return@mapNotNull null

                        // Matches the MIME top-level type, for example "video" from "video/mp4",
                        // against each UserFile.Type; the first match wins, and a file with no
                        // match is dropped.
                        val uploadType = UserFile.Type.values()
                            .firstOrNull { it.type == type.type }
                            ?: return@mapNotNull null

                        return@mapNotNull when (uploadType) {
                            UserFile.Type.IMAGE, UserFile.Type.VIDEO -> {
                                file.copyToFlexIfNeeded(context = this@BaseEditActivity)
                                    ?.let { uploadType to it }
                            }
                            else -> null
                        }
                    }

                val mediaMap = mediaFiles.groupBy({ it.first }, { it.second })
                mediaMap[UserFile.Type.IMAGE]?.let { mediaUris ->
                    val fileSizes = mediaUris.mapNotNull { it.getFileSize(context = this@BaseEditActivity) }
                    // Sizes that cannot be read are skipped and so do not count. The cap applies
                    // to the whole batch: 20 MB + 20 MB + 15 MB = 57671680 bytes, which exceeds
                    // 52428800.
                    val fileSize = fileSizes.sum()

                    if (fileSize > MAX_FILE_SIZE) {
                        // A batch over the cap is rejected as a whole, so every image in it is
                        // deleted and none is attached.
                        mediaUris.forEach { it.deleteFile(context = this@BaseEditActivity) }

                        // A Toast must be shown from the main thread, and this block runs on the
                        // default dispatcher.
                        withMainContext {
                            Toast.makeText(
                                this@BaseEditActivity,
                                R.string.attachment_too_big,
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    } else {
                        withMainContext {
                            attachmentsRelay.accept(mediaUris)
                        }
                    }
                }

                mediaMap[UserFile.Type.VIDEO]?.let {
                    // Picked videos skip the image size check and are checked after compression in
                    // the compressVideos callback.
                    compressVideos.launch(it)
                }
            },
        )
    }

    /**
     * A cancelled compression yields an empty list, which sums to 0, stays under the cap and is
     * emitted as an empty batch.
     */
    private val compressVideos = registerForActivityResult(CompressVideos()) { mediaUris ->
        launchOnDefault {
            val fileSizes = mediaUris.mapNotNull { it.getFileSize(context = this@BaseEditActivity) }
            val fileSize = fileSizes.sum()

            if (fileSize > MAX_FILE_SIZE) {
                mediaUris.forEach { it.deleteFile(context = this@BaseEditActivity) }

                withMainContext {
                    Toast.makeText(
                        this@BaseEditActivity,
                        R.string.attachment_too_big,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } else {
                withMainContext {
                    attachmentsRelay.accept(mediaUris)
                }
            }
        }
    }

    /**
     * A BehaviorRelay replays its latest batch to each new subscriber. A batch accepted while no
     * one is subscribed is delivered on the next attachmentsSubscribe, and resubscribing delivers
     * the last batch again.
     */
    internal val attachmentsRelay = BehaviorRelay.create<List<Uri>>()

    fun invokeVoiceInputDialog() {
        voiceInput.launch(null)
    }

    /**
     * The contracts' output URIs are restored from saved state so that parseResult can fall back
     * to them when the camera returns no data after the activity was recreated; they are set
     * before super.onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (takePhoto.contract as TakePhoto).requestUri = savedInstanceState?.getParcelable("photo_file_uri")
        (takeVideo.contract as TakeVideo).requestUri = savedInstanceState?.getParcelable("video_file_uri")
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable("photo_file_uri", (takePhoto.contract as TakePhoto).requestUri)
        outState.putParcelable("video_file_uri", (takeVideo.contract as TakeVideo).requestUri)
    }

    fun invokeMediaDialog() {
        // When the activity is finishing, no dialog is shown and the attempt is recorded to
        // Crashlytics instead.
        if (!isFinishing) {
            val fragmentManager = supportFragmentManager
            val arguments = MediaDialog.generateArgs(resultRequestKey = "dialog-media_dialog-result_request")

            // An existing fragment found by tag is reused, which avoids stacking a second media
            // dialog after recreation.
            val fragment = (fragmentManager.findFragmentByTag("media_dialog") as? DialogFragment
                ?: MediaDialog())

            // An already added dialog is left alone, because calling show again on an added
            // fragment throws.
            if (!fragment.isAdded) {
                fragment.arguments = arguments
                fragment.show(fragmentManager, "media_dialog")
            }
        } else {
            // We shouldn't really be here
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("Can not show dialog. Activity is finishing. $this"))
        }
    }

    @Suppress("UnsafeCallOnNullableType")
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // This pattern has no special characters, so it acts as an exact comparison with the key
        // given to MediaDialog.generateArgs.
        if (requestKey.matches(Regex("dialog-media_dialog-result_request"))) {
            // A missing or unknown result type falls through to else and is ignored.
            when (result.getSerializable("result_type") as? MediaDialog.ItemType) {
                MediaDialog.ItemType.TAKE_PHOTO -> onMakePhotoClicked()
                MediaDialog.ItemType.TAKE_VIDEO -> onMakeVideoClicked()
                MediaDialog.ItemType.SELECT_MEDIA -> onSelectMediaClicked()
                else -> {}
            }
        } else {
            super.onFragmentResult(requestKey, result)
        }
    }

    open fun onMakePhotoClicked() {
        try {
            // Launch failures, such as no activity able to handle the capture intent, are recorded
            // as non-fatal and otherwise swallowed.
            takePhoto.launch(this.generateAttachmentFileUri(UserFile.Extension.JPEG))
        } catch (throwable: Throwable) {
            recordNonFatalException(throwable)
        }
    }

    open fun onMakeVideoClicked() {
        try {
            takeVideo.launch(this.generateAttachmentFileUri(UserFile.Extension.MP4))
        } catch (throwable: Throwable) {
            recordNonFatalException(throwable)
        }
    }

    open fun onSelectMediaClicked() {
        try {
            selectMedias.launch("*/*")
        } catch (throwable: Throwable) {
            recordNonFatalException(throwable)
        }
    }

    /**
     * Subclasses must call this to receive attachments; because of the relay's replay, the latest
     * batch arrives immediately if one exists.
     */
    fun attachmentsSubscribe() {
        attachmentsDispose()
        attachmentsDisposable = attachmentsRelay.subscribe { uris ->
            onAttachmentsAdded(uris)
        }
    }

    fun attachmentsDispose() {
        // The field is not cleared, but disposing twice has no effect, so repeated calls are
        // harmless.
        attachmentsDisposable?.dispose()
    }

    fun hasVoiceInput(): Boolean {
        // Returns true when at least one installed activity handles the same speech intent that
        // VoiceInput launches.
        return packageManager.queryIntentActivities(
            VoiceInput.getVoiceIntent(),
            PackageManager.MATCH_DEFAULT_ONLY
        ).any()
    }

    abstract fun onAttachmentsAdded(uris: List<Uri>)

    open fun onVoiceInput(voiceInput: String) {}

    /**
     * Keeps the output URI it was given, because camera apps that write to EXTRA_OUTPUT often
     * return no data intent; parseResult then falls back to it.
     */
    class TakePhoto : ActivityResultContract<Uri, Uri?>() {
        var requestUri: Uri? = null

        override fun createIntent(context: Context, input: Uri?): Intent {
            return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                // With a null input no EXTRA_OUTPUT is set and any earlier requestUri is kept.
                if (input != null) {
                    putExtra(MediaStore.EXTRA_OUTPUT, input)
                    requestUri = input
                }
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            if (resultCode != Activity.RESULT_OK) {
                return null
            }
            // A URI in the returned intent takes precedence over the requested output location.
            return intent?.data ?: requestUri
        }
    }

    /**
     * Works the same way as TakePhoto, but for video capture.
     */
    class TakeVideo : ActivityResultContract<Uri, Uri?>() {
        var requestUri: Uri? = null

        override fun createIntent(context: Context, input: Uri?): Intent {
            return Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                if (input != null) {
                    putExtra(MediaStore.EXTRA_OUTPUT, input)
                    requestUri = input
                }
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            if (resultCode != Activity.RESULT_OK) {
                return null
            }
            return intent?.data ?: requestUri
        }
    }

    class SelectMedia : ActivityResultContracts.GetMultipleContents() {

        override fun createIntent(context: Context, input: String): Intent {
            return super.createIntent(context, input).apply {
                putExtra(Intent.EXTRA_MIME_TYPES, MIME_TYPES)
                // GetMultipleContents adds CATEGORY_OPENABLE; removing it lets providers without
                // openable streams also appear in the picker.
                removeCategory(Intent.CATEGORY_OPENABLE)
            }
        }
    }

    class CompressVideos : ActivityResultContract<List<Uri>, List<Uri>>() {

        override fun createIntent(context: Context, input: List<Uri>?): Intent {
            return Intent(context, CompressVideoActivity::class.java).apply {
                if (input != null) {
                    // The list is wrapped in an ArrayList so it can go into the intent as a
                    // parcelable list extra under "uris".
                    putExtra("uris", ArrayList(input))
                }
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
            return when {
                // A cancelled run or a missing intent gives an empty list, never null.
                resultCode == Activity.RESULT_OK && intent != null -> getClipDataUris(intent)
                else -> emptyList()
            }
        }

        // Collects the result URIs from both the intent data and its ClipData
        private fun getClipDataUris(intent: Intent): List<Uri> {
            // Use a LinkedHashSet to maintain any ordering that may be
            // present in the ClipData
            val resultSet = LinkedHashSet<Uri>()
            intent.data?.let { data ->
                resultSet.add(data)
            }
            val clipData = intent.clipData
            // An empty list is returned only when the intent has neither data nor ClipData.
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
            // Order is intent.data first, then ClipData items in order, with duplicates kept once:
            // data A and clips A, B give [A, B].
            return ArrayList(resultSet)
        }
    }

    class VoiceInput : ActivityResultContract<Void?, String?>() {

        override fun createIntent(context: Context, input: Void?): Intent {
            return getVoiceIntent()
        }

        override fun parseResult(resultCode: Int, intent: Intent?): String? {
            return when {
                resultCode == Activity.RESULT_OK && intent != null -> {
                    // Recognizer results are ranked, so the first entry is the best match; blank
                    // text becomes null.
                    intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                        ?.firstOrNull()
                        ?.takeIf { it.isNotBlank() }
                }
                else -> null
            }
        }

        companion object {
            /**
             * A free-form language model suits dictated text rather than short search queries.
             */
            fun getVoiceIntent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            }
        }
    }
}
