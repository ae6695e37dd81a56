/*
 * A FrameLayout that inflates the removable photo layout into itself and hands its card, photo and
 * image children to the upload code. The constructor wraps the caller's context in the theme taken
 * from the style attribute, so the inflated children take on that style.
 */
package si.peldero.facility.common.upload

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.cardview.widget.CardView
import si.peldero.facility.R
import si.peldero.facility.util.styleFromAttribute

class RemovablePhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.removablePhotoViewStyle,
    defStyleRes: Int = R.style.Flex_Theme_RemovablePhotoView
): FrameLayout(
    ContextThemeWrapper(context, context.styleFromAttribute(defStyleAttr)),
    attrs,
    defStyleAttr,
    defStyleRes
) {

    init {
        // Inflate with the themed view context, not the constructor argument
        inflate(this.context, R.layout.removable_photo_view, this)
    }

    /**
     * Each access runs a new findViewById lookup and does not cache the child.
     */
    internal val cardView: CardView
        get() = findViewById(R.id.removable_photo_item_card_holder)

    internal val photoView: PhotoView
        get() = findViewById(R.id.removable_photo_item_view)

    internal val imageView: ImageView
        get() = findViewById(R.id.removable_photo_item_image)
}
