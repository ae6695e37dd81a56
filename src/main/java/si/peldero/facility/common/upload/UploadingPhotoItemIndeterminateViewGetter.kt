package si.peldero.facility.common.upload

import com.akexorcist.roundcornerprogressbar.indeterminate.IndeterminateRoundCornerProgressBar

private class UploadingPhotoItemIndeterminateViewGetter(private val holder: UploadingPhotoItem.ViewHolder) :
    () -> IndeterminateRoundCornerProgressBar {
        /**
         * Fetches the view on each call, because the property behind it runs findViewById every
         * time.
         */
        override fun invoke(): IndeterminateRoundCornerProgressBar {
        return holder.uploadingPhotoView.indeterminateView
    }
}
