/*
 * Provides a FastAdapter photo item with a fixed identifier and a mutable state string that
 * switches its delete control on or off. Click and remove callbacks from the base item are cast
 * back to FlexPhotoItem before they reach the caller. A null onRemoveItem makes remove taps do
 * nothing. On every bind, the ViewHolder either shows the delete control with theme-derived
 * spacing and styling or hides it and zeroes that styling. Both branches set every property
 * because recycled holders keep values from earlier items.
 */
package si.peldero.facility.common.upload

import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R
import si.peldero.facility.util.colorFromAttribute
import si.peldero.facility.util.dimensionFromAttribute
import si.peldero.facility.util.dimensionPixelSizeFromAttribute

open class FlexPhotoItem<T : PhotoFile>(
    private val id: Long,
    photoFile: T,
    sharedPreferences: SharedPreferences,
    var state: String,
    onClickItem: (FlexPhotoItem<T>) -> Unit,
    onRemoveItem: ((FlexPhotoItem<T>) -> Unit)?
) : RemovablePhotoItem<T>(
    photoFile = photoFile,
    sharedPreferences = sharedPreferences,
    onClickItem = {
        onClickItem(it as FlexPhotoItem<T>)
    },
    onRemoveItem = {
        onRemoveItem?.invoke(it as FlexPhotoItem<T>)
    }
) {

    // The identifier always returns the constructor id, and the setter discards writes, so the
    // adapter's stable id cannot change after construction.
    override var identifier: Long
        get() = id
        set(value) {}

    override fun getViewHolder(v: View): FastAdapter.ViewHolder<out IItem<out RecyclerView.ViewHolder>> {
        return ViewHolder(v)
    }

    open inner class ViewHolder(view: View): RemovablePhotoItem<T>.ViewHolder<FlexPhotoItem<T>>(view) {

        /**
         * Resolved from the theme the first time it is read and then cached for this holder's
         * lifetime.
         */
        private val removablePhotoMarginEnd by lazy {
            itemView.context.dimensionPixelSizeFromAttribute(R.attr.removablePhotoViewPhotoMarginEnd)
        }

        private val removableCardElevation by lazy {
            itemView.context.dimensionFromAttribute(R.attr.removablePhotoViewCardElevation)
        }

        private val removableCardBgColor by lazy {
            itemView.context.colorFromAttribute(R.attr.removablePhotoViewCardBgColor)
        }

        override fun bindView(item: FlexPhotoItem<T>, payloads: List<Any>) {
            super.bindView(item, payloads)

            // Any state other than STATE_EDITABLE, including an empty string, is treated as
            // read-only.
            if (item.state == STATE_EDITABLE) {
                // show delete button
                removeImage.isVisible = true
                // The end margin makes room beside the photo for the delete card.
                photoView.layoutParams = (photoView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    marginEnd = removablePhotoMarginEnd
                }
                removeCard.cardElevation = removableCardElevation
                removeCard.setCardBackgroundColor(removableCardBgColor)
            } else {
                // hide delete button
                removeImage.isVisible = false
                // Resets the margin, because a recycled holder may have been bound to an editable
                // item before.
                photoView.layoutParams = (photoView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    marginEnd = 0
                }
                removeCard.cardElevation = 0F
                // Passing null clears the background color that the editable branch applied.
                removeCard.setCardBackgroundColor(null)
            }
        }
    }

    companion object {
        const val STATE_EDITABLE = "STATE_EDITABLE"
    }
}
