/*
 * Represents a photo either as a local Uri that is not uploaded yet or as an uploaded UserFile, so
 * callers can handle both the same way and pass them between Android components as Parcelables.
 * Each subclass writes only its payload to the parcel, and the shared id and the lazy name are
 * rebuilt from that payload when it is read back. Lookups for the extension and the placeholder
 * icon read a local file's MIME type through the Context, and leave uploaded files to UserFile.
 */
package si.peldero.common.models.common

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import okhttp3.MediaType.Companion.toMediaTypeOrNull

import si.peldero.common.models.UserFile
import si.peldero.common.utils.getFileMimeType

sealed class PhotoFile(
    val id: String,
) : Parcelable {

    data class Local(
        val fileUri: Uri
    ) : PhotoFile(fileUri.toString()) {
        /**
         * If the parcel yields a null Uri, this throws IllegalArgumentException instead of
         * building a Local with no file.
         */
        constructor(parcel: Parcel) : this(
            parcel.readParcelable(Uri::class.java.classLoader)
                ?: throw IllegalArgumentException("Required value was null.")
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(fileUri, flags)
        }

        override fun describeContents(): Int = 0

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field that Android's
         * Parcelable unmarshalling looks up.
         */
        companion object CREATOR : Parcelable.Creator<Local> {
            override fun createFromParcel(parcel: Parcel): Local {
                return Local(parcel)
            }

            override fun newArray(size: Int): Array<Local?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Uploaded(
        val userFile: UserFile
    ) : PhotoFile(userFile.id.toString()) {
        constructor(parcel: Parcel) : this(
            parcel.readParcelable(UserFile::class.java.classLoader)
                ?: throw IllegalArgumentException("Required value was null.")
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(userFile, flags)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Uploaded> {
            override fun createFromParcel(parcel: Parcel): Uploaded {
                return Uploaded(parcel)
            }

            override fun newArray(size: Int): Array<Uploaded?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Computed once per instance; a Uri with no last path segment gets a name built from its id
     * instead.
     */
    val name: String by lazy {
        when (this) {
            is Local -> this.fileUri.lastPathSegment ?: "File, id = $id"
            is Uploaded -> this.userFile.originalName
        }
    }

    fun getExtension(context: Context): UserFile.Extension {
        return when (this) {
            is Local -> {
                // Match the MIME subtype to a known extension first, then fall back to the type's default
                (fileUri.getFileMimeType(context)?.let { contentType ->
                    val mediaType = contentType.toMediaTypeOrNull()
                    // For image/png the type is image and the subtype is png; the subtype is
                    // matched against every extension regardless of type, so the type's default
                    // applies only when no extension matches, and a MIME type that is unreadable
                    // or has no match at all falls to IMAGE's default.
                    val type = UserFile.Type.values().firstOrNull { it.type == mediaType?.type }
                    val extension =
                        UserFile.Extension.values().firstOrNull { it.extension == mediaType?.subtype }
                    extension
                        ?: type?.defaultExtension
                }) ?: UserFile.Type.IMAGE.defaultExtension
            }
            is Uploaded -> this.userFile.getFileExtension()
        }
    }

    fun getPlaceholderResId(
        context: Context
    ): Int = when (this) {
        is Local -> fileUri.getFileMimeType(context)
            ?.let { contentType ->
                val mediaType = contentType.toMediaTypeOrNull()
                // This repeats the getExtension lookup but resolves drawable ids, so the
                // extension's icon wins over the type's and a missing or unmatched MIME type gets
                // IMAGE's icon.
                val type = UserFile.Type.values().firstOrNull { it.type == mediaType?.type }
                val extension =
                    UserFile.Extension.values().firstOrNull { it.extension == mediaType?.subtype }
                (extension?.imageResId
                    ?: type?.imageResId)
            }
            ?: UserFile.Type.IMAGE.imageResId
        is Uploaded -> {
            this.userFile.getImageTypeResId()
        }
    }
}
