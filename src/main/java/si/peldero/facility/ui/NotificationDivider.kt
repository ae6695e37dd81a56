/*
 * Draws a divider tinted with the theme's notificationTextColor below the items of a vertical
 * RecyclerView. The constructor tints the drawable once, keeps it in mDivider for drawing and
 * hands it to the base class, whose getItemOffsets reserves its height below each item. onDraw
 * then paints it along the bottom edge of each attached child except the last.
 */
package si.peldero.facility.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import si.peldero.facility.R
import si.peldero.facility.util.mutateAndTint

class NotificationDivider(context: Context) : DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {

    private var mDivider: Drawable? = null
    private val mBounds = Rect()

    init {
        context.obtainStyledAttributes(intArrayOf(R.attr.notificationTextColor)).apply {
            // White is the fallback when the theme leaves the attribute unresolved; the color is
            // read before recycle because the array is unusable afterwards.
            @ColorInt val textColor = getColor(0, Color.WHITE)
            recycle()

            ContextCompat.getDrawable(context, R.drawable.divider_notification_item)?.run {
                mutateAndTint(textColor) {
                    mDivider = it
                    setDrawable(it)
                }
            }
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.layoutManager == null || mDivider == null) {
            return
        }

        drawVertical(c, parent)
    }

    override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // The last adapter item loses its bottom offset, so no gap is left after the list ends.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.set(0, 0, 0, 0)
        }
    }

    private fun drawVertical(canvas: Canvas, parent: RecyclerView) {
        canvas.save()
        val right: Int
        // With clipToPadding the divider runs between the side paddings and drawing is clipped to
        // the padded area; otherwise it spans the full width.
        val left = if (parent.clipToPadding) {
            right = parent.width - parent.paddingRight
            canvas.clipRect(
                    parent.paddingLeft, parent.paddingTop, right,
                    parent.height - parent.paddingBottom
            )
            parent.paddingLeft
        } else {
            right = parent.width
            0
        }
        // Stops one short, so with five attached children dividers go under indices 0 to 3 only.
        for (i in 0 until (parent.childCount - 1)) {
            val child = parent.getChildAt(i)
            parent.getDecoratedBoundsWithMargins(child, mBounds)
            // Adding translationY keeps the line on items that are animating; it is drawn as a
            // strip of intrinsicHeight ending there, e.g. 298 to 300 for a height of 2.
            val bottom = mBounds.bottom + child.translationY.roundToInt()
            mDivider?.setBounds(left, bottom - mDivider!!.intrinsicHeight, right, bottom)
            mDivider?.draw(canvas)
        }
        canvas.restore()
    }

}
