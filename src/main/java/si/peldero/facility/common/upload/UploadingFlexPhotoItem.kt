/*
 * A list item for an uploading photo that adds a fixed identifier and a mutable state string to
 * UploadingRemovablePhotoItem. It also switches its row between an editable look and a plain look.
 * The constructor passes the upload callbacks through to the superclass. getViewHolder returns the
 * inner ViewHolder, whose bindView runs the superclass binding first and then applies the styling
 * for the current state. The state is read on every bind, so a change shows only after the item is
 * bound again.
 */
package si.peldero.facility.common.upload

import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import io.reactivex.disposables.Disposable
import si.peldero.facility.R
import si.peldero.facility.util.colorFromAttribute
import si.peldero.facility.util.dimensionFromAttribute
import si.peldero.facility.util.dimensionPixelSizeFromAttribute
import si.peldero.network.upload.FileRequestData

class UploadingFlexPhotoItem : UploadingRemovablePhotoItem {

    private val id: Long

    var state: String

    /**
     * The click and remove callbacks are wrapped so they receive this subtype. If onRemoveItem is
     * null, the safe call turns a removal into a no-op.
     */
    constructor(
        id: Long,
        fileRequestData: FileRequestData,
        sharedPreferences: SharedPreferences,
        state: String,
        onSubscribe: (Uri, (FileRequestData) -> Unit) -> Disposable,
        onRetryUpload: (FileRequestData) -> Unit,
        onRemoveUpload: (FileRequestData) -> Unit,
        onClickItem: (UploadingFlexPhotoItem) -> Unit,
        onRemoveItem: ((UploadingFlexPhotoItem) -> Unit)?
    ) : super(
        fileRequestData = fileRequestData,
        sharedPreferences = sharedPreferences,
        onSubscribe = onSubscribe,
        onRetryUpload = onRetryUpload,
        onRemoveUpload = onRemoveUpload,
        onClickItem = { item -> onClickItem(item as UploadingFlexPhotoItem) },
        onRemoveItem = { item -> onRemoveItem?.invoke(item as UploadingFlexPhotoItem) }
    ) {
        this.id = id
        this.state = state
    }

    // Identifier is fixed to the id given at construction
    override var identifier: Long
        get() = id
        set(value) = Unit

    override fun getViewHolder(v: View): FastAdapter.ViewHolder<out IItem<out RecyclerView.ViewHolder>> = ViewHolder(v)

    inner class ViewHolder(view: View): UploadingRemovablePhotoItem.ViewHolder<UploadingFlexPhotoItem>(view) {

        // Theme values are read once per holder, on first use, and reused for every item the
        // holder later shows.
        private val removablePhotoMarginEnd by lazy {
            itemView.context.dimensionPixelSizeFromAttribute(
                R.attr.removablePhotoViewPhotoMarginEnd
            )
        }

        private val removableCardElevation by lazy {
            itemView.context.dimensionFromAttribute(
                R.attr.removablePhotoViewCardElevation
            )
        }

        private val removableCardBgColor by lazy {
            itemView.context.colorFromAttribute(R.attr.removablePhotoViewCardBgColor)
        }

        override fun bindView(item: UploadingFlexPhotoItem, payloads: List<Any>) {
            super.bindView(item, payloads)

            // Only the exact string STATE_EDITABLE shows the remove control. Any other value falls
            // to the plain branch.
            if (item.state == "STATE_EDITABLE") {

                removeImage.visibility = View.VISIBLE

                // The params are assigned back rather than only changed in place, so the view
                // requests a layout with the new end margin.
                uploadingPhotoView.layoutParams =
                    (uploadingPhotoView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        marginEnd = removablePhotoMarginEnd
                    }

                removeCard.cardElevation = removableCardElevation
                removeCard.setCardBackgroundColor(removableCardBgColor)

            } else {

                // Both branches set the same properties, so a recycled holder keeps no styling
                // from an item it showed earlier.
                removeImage.visibility = View.GONE
                uploadingPhotoView.layoutParams =
                    (uploadingPhotoView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        marginEnd = 0
                    }

                removeCard.cardElevation = 0f
                removeCard.setCardBackgroundColor(null)
            }
        }
    }

    companion object
}
