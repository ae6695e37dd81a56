/*
 * Compresses user-chosen images and videos into app attachment files and returns a Uri for the
 * result. Both paths first get a working File from getFile, which copies the source into a newly
 * generated attachment file or, when self-compressing an image, reuses an existing attachment with
 * the same name. Images are compressed back into that file within a suspend call. Videos are
 * written into it by VideoCompressor, and the outcome is reported through callbacks posted to the
 * main thread.
 */
package si.peldero.facility.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.abedelazizshe.lightcompressorlibrary.VideoQuality

import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.default
import id.zelory.compressor.constraint.destination

import java.io.File

import si.peldero.common.models.UserFile
import si.peldero.common.utils.AttachmentType
import si.peldero.common.utils.copyFile
import si.peldero.common.utils.deleteFile
import si.peldero.common.utils.generateAttachmentFile
import si.peldero.common.utils.getAttachmentFile
import si.peldero.common.utils.getFileExtension
import si.peldero.common.utils.getFileName
import si.peldero.common.utils.launchOnMain
import si.peldero.common.utils.withDefaultContext
import si.peldero.common.utils.withIOContext

object CompressUtil {

    private val DEFAULT_IMAGE_FORMAT = AttachmentType.JPEG.compressFormat
    private val DEFAULT_IMAGE_EXTENSION = UserFile.Extension.JPEG

    private val DEFAULT_VIDEO_EXTENSION = UserFile.Extension.MP4
    private val DEFAULT_VIDEO_QUALITY = VideoQuality.MEDIUM

    /**
     * Returns null when no working file can be produced. Otherwise the Compressor output, written
     * back onto the working file because destination points at it, is converted to a Uri.
     */
    suspend fun compressImage(context: Context, uri: Uri, width: Int = 768, height: Int = 1024, format: Bitmap.CompressFormat = DEFAULT_IMAGE_FORMAT, quality: Int = 85, selfCompress: Boolean = false): Uri? {
        return withIOContext {
            var fileExtension = uri.getFileExtension(context)
            // Without an extension from the source, the generated file gets a JPEG extension.
            if (fileExtension == null) { fileExtension = DEFAULT_IMAGE_EXTENSION.extension }
            val file = getFile(uri, context, fileExtension, selfCompress) ?: return@withIOContext null
            val compressedFile = Compressor.compress(context, file, coroutineContext) {
                default(width, height, format, quality)
                destination(file)
            }
            val compressedUri = compressedFile.getUri(context)
            // When a reused attachment maps back to the source Uri, deleting the source would
            // remove the result, so it is deleted only when the two differ.
            if (selfCompress && compressedUri != uri) {
                uri.deleteFile(context)
            }
            compressedUri
        }
    }

    suspend fun compressVideo(
        context: Context, uri: Uri,
        quality: VideoQuality = DEFAULT_VIDEO_QUALITY,
        isMinBitRateEnabled: Boolean = false,
        keepOriginalResolution: Boolean = false,
        selfCompress: Boolean = false,
        onError: suspend (Throwable) -> Unit,
        onProgress: suspend (Float) -> Unit,
        onSuccess: suspend (Uri) -> Unit
    ) {
        withDefaultContext {
            // The compressor reads from a local path, so a source with no local file ends the call
            // without any callback.
            val localFile = uri.getLocalFile(context) ?: return@withDefaultContext
            var fileExtension = uri.getFileExtension(context)
            if (fileExtension == null) { fileExtension = DEFAULT_VIDEO_EXTENSION.extension }
            // selfCompress is not passed here, so the output is always a fresh copy that the
            // compressor then writes over.
            val file = getFile(uri, context, fileExtension) ?: return@withDefaultContext

            // Stops any compression already in progress before this one starts.
            cancelVideoCompress()

            VideoCompressor.start(
                localFile.absolutePath,
                file.absolutePath,
                object : CompressionListener {
                    override fun onSuccess() {

                        val compressedUri = file.getUri(context)
                        // A finished file whose Uri cannot be resolved is reported through onError
                        // instead of onSuccess.
                        if (compressedUri != null) {

                            if (selfCompress && compressedUri != uri) {
                                uri.deleteFile(context)
                            }

                            // The listener methods are not suspend functions, so each suspend
                            // handler is launched on the main thread.
                            launchOnMain {
                                onSuccess.invoke(compressedUri)
                            }
                        } else {
                            launchOnMain {
                                onError.invoke(Throwable("Error generating uri for compressed file: ${file.absolutePath}"))
                            }
                        }
                    }
                    override fun onFailure(failureMessage: String) { launchOnMain { onError.invoke(Throwable(failureMessage)) } }
                    override fun onStart() { }
                    override fun onProgress(percent: Float) { launchOnMain { onProgress.invoke(percent) } }
                    override fun onCancelled() {
                        uri.deleteFile(context)
                        // Also removes the output file when its Uri can be resolved.
                        val uri = file.getUri(context)
                        uri?.let {
                            it.deleteFile(context)
                        }
                    }
                },
                quality, isMinBitRateEnabled, keepOriginalResolution)
        }
    }

    fun cancelVideoCompress() {
        VideoCompressor.cancel()
    }

    // When self-compressing, an existing attachment file with the same name is reused instead of copying
    internal fun getFile(fromUri: Uri, context: Context, extension: String, selfCompress: Boolean = false): File? {
        return when (selfCompress) {
            true -> {

                val fileName = fromUri.getFileName(context)
                // When the source Uri gives no name, nothing can be matched, so a new copy is
                // made.
                if (fileName != null) {
                    var file: File? = getAttachmentFile(context, fileName)
                    if (file?.exists() != true) {
                        file = copyToNewFile(fromUri, context, extension)
                    }
                    file
                } else {
                    copyToNewFile(fromUri, context, extension)
                }
            }
            else -> copyToNewFile(fromUri, context, extension)
        }
    }

    /**
     * Generates a new attachment file and copies the source into it through the file's Uri. It
     * returns the file only if the copy reports success and the file exists afterwards, and
     * otherwise returns null.
     */
    private fun copyToNewFile(fromUri: Uri, context: Context, extension: String): File? {
        val file = generateAttachmentFile(context, extension)
        val toUri = file.getUri(context)
        return if (toUri != null) {
            if (fromUri.copyFile(context, toUri)) {
                if (file.exists()) {
                    return file
                }
            }
            null
        } else { null }
    }

}
