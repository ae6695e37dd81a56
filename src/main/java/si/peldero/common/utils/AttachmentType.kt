/*
 * Pairs each image attachment kind with its file extension from UserFile.Extension and the Bitmap
 * compression format used to encode it.
 */
package si.peldero.common.utils

import android.graphics.Bitmap

import si.peldero.common.models.UserFile

enum class AttachmentType(val extension: String, val compressFormat: Bitmap.CompressFormat) {
    JPEG(UserFile.Extension.JPEG.extension, Bitmap.CompressFormat.JPEG),
    PNG(UserFile.Extension.PNG.extension, Bitmap.CompressFormat.PNG),
    WEBP(UserFile.Extension.WEBP.extension, Bitmap.CompressFormat.WEBP)
}
