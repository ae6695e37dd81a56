package si.peldero.facility.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SpaceView(context: Context, set: AttributeSet?) : FrameLayout(context, set) {

    // Height follows the width, keeping the view square
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are also measured with the width spec as their height limit.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

}
