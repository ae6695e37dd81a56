/*
 * Compound view for one uploading photo: it inflates a layout holding the photo, a state label, a
 * retry button and determinate and indeterminate progress bars, and exposes them within the
 * module. The style resolved from defStyleAttr wraps the context as a theme before inflation.
 */
package si.peldero.facility.common.upload

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.akexorcist.roundcornerprogressbar.indeterminate.IndeterminateRoundCornerProgressBar
import si.peldero.facility.R
import si.peldero.facility.util.styleFromAttribute

class UploadingPhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.uploadingPhotoViewStyle,
    defStyleRes: Int = R.style.Flex_Theme_PhotoView
) :
    FrameLayout(ContextThemeWrapper(context, context.styleFromAttribute(defStyleAttr)), attrs, defStyleAttr, defStyleRes) {

        // Inflate with the themed context passed to the superclass
        init { inflate(this.context, R.layout.uploading_photo_view, this) }

    /**
     * Each getter repeats findViewById on every access instead of caching the child.
     */
    internal val photoView: PhotoView get() = findViewById(R.id.uploading_photo_item_view)
    internal val stateView: TextView get() = findViewById(R.id.common_photo_item_uploading_state)
    internal val retryView: ImageButton get() = findViewById(R.id.common_photo_item_uploading_retry)
    internal val progressView: RoundCornerProgressBar get() = findViewById(R.id.common_photo_item_uploading_progress)
    internal val indeterminateView: IndeterminateRoundCornerProgressBar get() = findViewById(R.id.common_photo_item_uploading_progress_indeterminate)
}
