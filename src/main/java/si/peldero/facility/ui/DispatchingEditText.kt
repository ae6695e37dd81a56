/*
 * An edit text whose key events, before the input method sees them, go through normal view key
 * dispatch; it returns whether the view handled them.
 */
package si.peldero.facility.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class DispatchingEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    public override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        return super.dispatchKeyEvent(event)
    }

}
