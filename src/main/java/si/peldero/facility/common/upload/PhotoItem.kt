/*
 * Shows one PhotoFile as a row in a FastAdapter list, drawn inside a PhotoView with an image, a
 * placeholder thumbnail, an error button and a type badge. PhotoItem supplies the view type and
 * layout and creates the inner ViewHolder. The adapter calls bindView when a row is shown and
 * unbindView when it is recycled. Binding shows the placeholder at once, then may start a Glide
 * load whose listener swaps the placeholder for the image or switches to the error state.
 * Subclasses override fileExists and showType to pick the branch and allow the badge.
 */
package si.peldero.facility.common.upload

import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.items.ModelAbstractItem
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R
import si.peldero.facility.util.cancelGlideLoad
import si.peldero.facility.util.loadPhotoFile
import si.peldero.facility.util.setImageAndTintRes

/**
 * sharedPreferences is only handed on to loadPhotoFile. onClickItem receives this item when its
 * card is tapped.
 */
open class PhotoItem<T : PhotoFile>(
    photoFile: T,
    internal val sharedPreferences: SharedPreferences,
    internal val onClickItem: (PhotoItem<T>) -> Unit
) : ModelAbstractItem<T, FastAdapter.ViewHolder<out IItem<out RecyclerView.ViewHolder>>>(photoFile) {

    override val type: Int
        get() = R.id.common_photo_item_id

    override val layoutRes: Int
        get() = R.layout.common_photo_item

    override fun getViewHolder(v: View): FastAdapter.ViewHolder<out IItem<out RecyclerView.ViewHolder>> =
        ViewHolder<PhotoItem<T>>(v)

    /**
     * All five child views resolve lazily through photoView, which is open, so a subclass that
     * overrides photoView changes where every one of them is looked up.
     */
    open inner class ViewHolder<V : PhotoItem<T>>(view: View) : FastAdapter.ViewHolder<V>(view) {

        private val cardView: CardView by lazy { photoView.cardView }
        val errorView: ImageButton by lazy { photoView.errorView }
        val imageView: ImageView by lazy { photoView.imageView }
        val typeView: ImageView by lazy { photoView.typeView }
        val thumbnailView: ImageView by lazy { photoView.thumbnailView }

        open val photoView: PhotoView by lazy { itemView as PhotoView }

        // Error and badge are hidden first on every bind because a recycled holder may still show
        // the previous item's state.
        override fun bindView(item: V, payloads: List<Any>) {
            errorView.visibility = View.GONE
            typeView.visibility = View.GONE
            if (fileExists(item)) {
                val file = item.model
                thumbnailView.visibility = View.VISIBLE

                // The placeholder stays on top as the thumbnail until a load succeeds.
                val placeHolder = file.getPlaceholderResId(thumbnailView.context).also {
                    thumbnailView.setImageResource(it)
                }

                // Remote files whose placeholder is not the image one are never loaded and keep
                // only the placeholder. So the video check below can only be true for local files.
                if (file is PhotoFile.Local || placeHolder == UserFile.Type.IMAGE.imageResId) {
                    file.loadPhotoFile(
                        imageView = imageView,
                        sharedPreferences = sharedPreferences,

                        listener = object : RequestListener<Drawable> {
                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                errorView.visibility = View.GONE
                                typeView.visibility =
                                    if (showType(item) && placeHolder == UserFile.Type.VIDEO.imageResId) View.VISIBLE else View.GONE
                                thumbnailView.visibility = View.GONE
                                // Returning false lets Glide still put the drawable into the image
                                // view itself.
                                return false
                            }

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // The old image is cleared so nothing stale shows behind the error
                                // button and placeholder.
                                imageView.setImageDrawable(null)
                                errorView.visibility = View.VISIBLE
                                thumbnailView.visibility = View.VISIBLE
                                // Returning false leaves Glide's own error handling for the target
                                // in place.
                                return false
                            }
                        }
                    )

                }
            } else {
                // When the file is missing, a red question mark is shown instead of loading
                // anything.
                imageView.setImageAndTintRes(
                    R.drawable.ic_question_mark,
                    R.color.red
                )
            }

            // The error button is disabled on every bind, so it only shows state and does not act
            // on taps.
            photoView.errorView.isEnabled = false

            // The listener is set again on each bind so that it captures the item now bound.
            cardView.setOnClickListener {
                item.onClickItem(item)
            }
        }

        override fun unbindView(item: V) {
            imageView.setImageDrawable(null)
            // Cancelling the load keeps a late result for the previous item from changing this
            // recycled row through the old listener.
            imageView.cancelGlideLoad()
            cardView.setOnClickListener(null)
        }

        // The default of true always takes the loading branch.
        open fun fileExists(item: V) = true

        open fun showType(item: V) = true
    }
}
