/*
 * Shows an uploading photo as a list item with an extra remove button, reusing UploadingPhotoItem
 * for the upload callbacks and adding a removal callback of its own. Its ViewHolder takes the
 * remove card, remove image and inner photo view from an UploadingRemovablePhotoView. On bind it
 * wires the card's click listener, and on unbind it clears it. A tap on the card either drops only
 * the upload or hands the whole item to onRemoveItem, depending on the file's state.
 */
package si.peldero.facility.common.upload

import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem

import io.reactivex.disposables.Disposable

import si.peldero.facility.R
import si.peldero.network.upload.FileRequestData

/**
 * The parent's click callback is adapted by casting the item it reports to this subtype, so a
 * different item type reaching it would throw ClassCastException.
 */
open class UploadingRemovablePhotoItem(
    fileRequestData: FileRequestData,
    sharedPreferences: SharedPreferences,
    onSubscribe: (Uri, (FileRequestData) -> Unit) -> Disposable,
    onRetryUpload: (FileRequestData) -> Unit,
    onRemoveUpload: (FileRequestData) -> Unit,
    onClickItem: (UploadingRemovablePhotoItem) -> Unit,
    internal val onRemoveItem: (UploadingRemovablePhotoItem) -> Unit
): UploadingPhotoItem(
    fileRequestData,
    sharedPreferences,
    onSubscribe,
    onRetryUpload,
    onRemoveUpload,
    onClickItem = { onClickItem(it as UploadingRemovablePhotoItem) }
) {

    // A type id separate from the parent's lets FastAdapter keep removable items in their own view
    // holders.
    override val type: Int
        get() = R.id.uploading_removable_photo_item_type

    override val layoutRes: Int
        get() = R.layout.uploading_removable_photo_item

    // The holder is typed with this subtype so bindView receives an item that exposes
    // onRemoveItem.
    override fun getViewHolder(v: View): FastAdapter.ViewHolder<out IItem<out RecyclerView.ViewHolder>> {
        return ViewHolder<UploadingRemovablePhotoItem>(v)
    }

    open inner class ViewHolder<V : UploadingRemovablePhotoItem>(view: View) : UploadingPhotoItem.ViewHolder<V>(view) {

        /**
         * The inflated root must be an UploadingRemovablePhotoView, or the first access throws
         * ClassCastException.
         */
        private val uploadingRemovablePhotoView: UploadingRemovablePhotoView
            by lazy { itemView as UploadingRemovablePhotoView }

        internal val removeCard: CardView
            by lazy { uploadingRemovablePhotoView.cardView }
        internal val removeImage: ImageView
            by lazy { uploadingRemovablePhotoView.imageView }

        /**
         * Pointing the parent at the nested photo view makes the inherited binding update the
         * photo inside the removable frame.
         */
        override val uploadingPhotoView: UploadingPhotoView
            by lazy { uploadingRemovablePhotoView.photoView }

        override fun bindView(item: V, payloads: List<Any>) {
            super.bindView(item, payloads)
            removeCard.setOnClickListener {
                // A missing file cannot be uploaded, so its upload is dropped instead of the item
                if (item.fileRequestData.state == FileRequestData.Attempt.State.FILE_NOT_FOUND) {
                    item.onRemoveUpload(item.fileRequestData)
                } else {
                    item.onRemoveItem(item)
                }
            }
        }

        override fun unbindView(item: V) {
            // Clearing the listener stops a recycled holder from acting on the item it was bound
            // to before.
            removeCard.setOnClickListener(null)
            super.unbindView(item)
        }
    }

}
