package si.peldero.facility.common.upload

private class UploadingPhotoItemPhotoViewGetter(private val holder: UploadingPhotoItem.ViewHolder) :
    () -> PhotoView {
        /**
         * Resolved on every call and never cached in this object.
         */
        override fun invoke(): PhotoView {
        return holder.uploadingPhotoView.photoView
    }
}
