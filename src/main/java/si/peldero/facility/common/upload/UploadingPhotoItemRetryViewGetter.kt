package si.peldero.facility.common.upload

import android.widget.ImageButton

private class UploadingPhotoItemRetryViewGetter(private val holder: UploadingPhotoItem.ViewHolder) :
    () -> ImageButton {
        /**
         * Resolved on every call and never cached in this object.
         */
        override fun invoke(): ImageButton {
        return holder.uploadingPhotoView.retryView
    }
}
