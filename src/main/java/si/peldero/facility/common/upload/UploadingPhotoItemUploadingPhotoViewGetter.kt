package si.peldero.facility.common.upload

private class UploadingPhotoItemUploadingPhotoViewGetter(private val holder: UploadingPhotoItem.ViewHolder) :
    () -> UploadingPhotoView {
        override fun invoke(): UploadingPhotoView {
        // The holder's itemView must be an UploadingPhotoView, or the cast throws.
        return holder.itemView as UploadingPhotoView
    }
}
