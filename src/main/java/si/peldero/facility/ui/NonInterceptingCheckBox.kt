/*
 * A check box that ignores touches and clicks and returns false, so touches fall through to its
 * parent and only code changes its state.
 */
package si.peldero.facility.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.CheckBox

class NonInterceptingCheckBox(context: Context, attrs: AttributeSet?) : CheckBox(context, attrs) {

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun performClick(): Boolean {
        return false
    }

}
