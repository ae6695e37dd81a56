package si.peldero.facility.common.upload

import android.view.View
import si.peldero.network.upload.FileRequestData

private class UploadingPhotoItemRemoveClickListener(
    private val item: UploadingPhotoItem,
    private val fileRequestData: FileRequestData
) :
    View.OnClickListener {
        /**
         * Passes the data captured at construction, not what the item holds at click time.
         */
        override fun onClick(v: View) {
        item.onRemoveUpload.invoke(fileRequestData)
    }
}
