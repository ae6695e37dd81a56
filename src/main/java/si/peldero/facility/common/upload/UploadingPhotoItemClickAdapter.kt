/*
 * Wraps a callback taking UploadingPhotoItem as a PhotoItem<PhotoFile> click handler.
 */
package si.peldero.facility.common.upload

import si.peldero.common.models.common.PhotoFile

internal class UploadingPhotoItemClickAdapter(private val onClickItem: (UploadingPhotoItem) -> Unit) :
    (PhotoItem<PhotoFile>) -> Unit {
        override fun invoke(it: PhotoItem<PhotoFile>) {
        // Items of any other type throw ClassCastException here.
        onClickItem.invoke(it as UploadingPhotoItem)
    }
}
