/*
 * A compound FrameLayout that inflates photo_view into itself and exposes its child views to the
 * item view holders. The constructor wraps the context in a theme resolved from defStyleAttr, so
 * the inflated children pick up that style. Each accessor calls findViewById on every read, and
 * the holders cache the results lazily.
 */
package si.peldero.facility.common.upload

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.cardview.widget.CardView
import si.peldero.facility.R
import si.peldero.facility.util.styleFromAttribute

class PhotoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = R.attr.photoViewStyle,
    @StyleRes defStyleRes: Int = R.style.Flex_Theme_PhotoView
) : FrameLayout(
    ContextThemeWrapper(context, context.styleFromAttribute(defStyleAttr)),
    attrs,
    defStyleAttr,
    defStyleRes
) {

    init {
        // Inflate with the themed context of the view, not the constructor argument
        inflate(this.context, R.layout.photo_view, this)
    }

    internal val errorView: ImageButton
        get() = findViewById(R.id.photo_view_error)

    internal val cardView: CardView
        get() = findViewById(R.id.photo_view_card_holder)

    internal val imageView: ImageView
        get() = findViewById(R.id.photo_view_image)

    internal val thumbnailView: ImageView
        get() = findViewById(R.id.photo_view_thumbnail)

    internal val typeView: ImageView
        get() = findViewById(R.id.photo_view_type)
}
