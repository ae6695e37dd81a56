package si.peldero.facility.common.upload

import android.widget.TextView

private class UploadingPhotoItemStateViewGetter(private val holder: UploadingPhotoItem.ViewHolder) :
    () -> TextView {
        /**
         * Resolved on every call and never cached in this object.
         */
        override fun invoke(): TextView {
        return holder.uploadingPhotoView.stateView
    }
}
