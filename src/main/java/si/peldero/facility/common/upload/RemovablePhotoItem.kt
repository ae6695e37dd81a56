/*
 * Adds a remove button to PhotoItem. The row root is a RemovablePhotoView that holds a PhotoView
 * plus its own remove card. The holder points photoView at the nested view so the base binding
 * runs unchanged, then adds the remove handler. Unbinding clears that handler before the base
 * cleanup runs.
 */
package si.peldero.facility.common.upload

import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R

/**
 * The wrapping lambda casts back because the base calls it with the item that owns it, which is
 * this RemovablePhotoItem.
 */
open class RemovablePhotoItem<T : PhotoFile>(
    photoFile: T,
    sharedPreferences: SharedPreferences,
    onClickItem: (RemovablePhotoItem<T>) -> Unit,
    val onRemoveItem: (RemovablePhotoItem<T>) -> Unit
) : PhotoItem<T>(
    photoFile,
    sharedPreferences,
    { o -> onClickItem(o as RemovablePhotoItem<T>) }) {

    override val type: Int
        get() = R.id.removable_photo_item_id

    override val layoutRes: Int
        get() = R.layout.removable_photo_item

    override fun getViewHolder(v: View): FastAdapter.ViewHolder<out IItem<out RecyclerView.ViewHolder>> =
        ViewHolder<RemovablePhotoItem<T>>(v)

    open inner class ViewHolder<V : RemovablePhotoItem<T>>(view: View) : PhotoItem<T>.ViewHolder<V>(view) {

        protected val removablePhotoView: RemovablePhotoView by lazy { itemView as RemovablePhotoView }
        // These are RemovablePhotoView's own card and image. They are separate from the photo's
        // card and image.
        internal val removeCard: CardView by lazy { removablePhotoView.cardView }
        internal val removeImage: ImageView by lazy { removablePhotoView.imageView }

        // Overriding this makes the base's lazy views resolve inside the nested PhotoView.
        // Otherwise the base would try to cast itemView, a RemovablePhotoView, to PhotoView.
        override val photoView: PhotoView by lazy { removablePhotoView.photoView }

        override fun bindView(item: V, payloads: List<Any>) {
            super.bindView(item, payloads)

            removeCard.setOnClickListener {
                item.onRemoveItem(item)
            }
        }

        override fun unbindView(item: V) {
            removeCard.setOnClickListener(null)
            super.unbindView(item)
        }
    }
}
