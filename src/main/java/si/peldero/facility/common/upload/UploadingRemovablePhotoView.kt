/*
 * A themed frame layout that inflates its own layout and exposes three of its children. The item's
 * ViewHolder reads these children to bind a photo that can be removed.
 */
package si.peldero.facility.common.upload

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.cardview.widget.CardView

import si.peldero.facility.R
import si.peldero.facility.util.styleFromAttribute

class UploadingRemovablePhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = R.attr.removablePhotoViewStyle,
    @StyleRes defStyleRes: Int = R.style.Flex_Theme_UploadingRemovablePhotoView
): FrameLayout(ContextThemeWrapper(context, context.styleFromAttribute(defStyleAttr)), attrs, defStyleAttr, defStyleRes) {

    init { inflate(this.context, R.layout.uploading_removable_photo_view, this) }

    /**
     * Each read calls findViewById again. The item's ViewHolder keeps the results in lazy
     * delegates.
     */
    internal val cardView: CardView
        get() = findViewById(R.id.removable_uploading_photo_item_card_holder)

    internal val photoView: UploadingPhotoView
        get() = findViewById(R.id.removable_uploading_photo_item_view)

    internal val imageView: ImageView
        get() = findViewById(R.id.removable_uploading_photo_item_image)

}
