package si.peldero.facility.common.upload

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar

private class UploadingPhotoItemProgressViewGetter(private val holder: UploadingPhotoItem.ViewHolder) :
    () -> RoundCornerProgressBar {
        /**
         * Resolved on every call and never cached in this object.
         */
        override fun invoke(): RoundCornerProgressBar {
        return holder.uploadingPhotoView.progressView
    }
}
