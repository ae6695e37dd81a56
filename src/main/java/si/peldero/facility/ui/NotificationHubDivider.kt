/*
 * Draws gray_bright dividers between the rows of a vertical RecyclerView, leaving out
 * NotificationHeaderItem rows. The tinted drawable is kept in mDivider and also given to the base
 * class, so super.getItemOffsets reserves its height below each row. getItemOffsets then clears
 * that space for the last adapter item and for header rows. drawVertical skips the same headers,
 * so drawn lines match the reserved gaps.
 */
package si.peldero.facility.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import si.peldero.facility.R
import si.peldero.facility.notificationhub.NotificationHeaderItem
import si.peldero.facility.util.mutateAndTint

class NotificationHubDivider(context: Context) : DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {

    private var mDivider: Drawable? = null
    private val mBounds = Rect()

    init {
        ContextCompat.getDrawable(context, R.drawable.divider_notification_item)?.run {
            mutateAndTint(ContextCompat.getColor(context, R.color.gray_bright)) {
                mDivider = it
                setDrawable(it)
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
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.set(0, 0, 0, 0)
        }
        // Header rows get no offsets at all, whether or not they are last.
        if (parent.getChildViewHolder(view) is NotificationHeaderItem.ViewHolder) {
            outRect.set(0, 0, 0, 0)
        }
    }

    private fun drawVertical(canvas: Canvas, parent: RecyclerView) {
        canvas.save()
        val right: Int
        // With clipToPadding the divider spans between the side paddings inside a clipped area;
        // otherwise it runs across the full width.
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
        // The last attached child never gets a divider; of the others, only non-header rows are
        // drawn.
        for (i in 0 until (parent.childCount - 1)) {
            val child = parent.getChildAt(i)
            if (parent.getChildViewHolder(child) !is NotificationHeaderItem.ViewHolder) {
                parent.getDecoratedBoundsWithMargins(child, mBounds)
                // translationY keeps the line attached to animating rows; the strip is
                // intrinsicHeight tall and ends at this bottom edge.
                val bottom = mBounds.bottom + child.translationY.roundToInt()
                mDivider?.setBounds(left, bottom - mDivider!!.intrinsicHeight, right, bottom)
                mDivider?.draw(canvas)
            }
        }
        canvas.restore()
    }

}
