/*
 * Fades itself in to open and out to close. isOpen is set when an animation starts, not when it
 * ends. Both directions first make the view visible and reset alpha to the start value. A close
 * sets GONE only in the end action, and then the listener is told which state was reached.
 */
package si.peldero.facility.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Sheet that opens from the floating action button and closes back into it; the listener hears
 * when either animation ends.
 */
class SheetLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface OnFabAnimationListener {
        fun onFabAnimationEnd(sheetLayout: SheetLayout, isOpen: Boolean)
    }

    var fabAnimationListener: OnFabAnimationListener? = null

    var isOpen = false
        private set

    fun expandFab() = animateTo(true)

    fun contractFab() = animateTo(false)

    private fun animateTo(open: Boolean) {
        isOpen = open
        visibility = View.VISIBLE
        // Resetting alpha makes every call play the full fade from 0 or 1, even if an earlier fade
        // was cut short.
        alpha = if (open) 0f else 1f
        animate().alpha(if (open) 1f else 0f).setDuration(ANIMATION_DURATION_MS).withEndAction {
            if (!open) visibility = View.GONE
            fabAnimationListener?.onFabAnimationEnd(this, open)
        }.start()
    }

    companion object {
        private const val ANIMATION_DURATION_MS = 250L
    }
}
