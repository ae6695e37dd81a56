/*
 * Sets grid item spacing from each item's span size, column index and position. Full-width items
 * get the larger wideTopMargin unless they are section headings. Items in the first row get margin
 * on top. Every item gets margin below, and horizontal margins depend on the item's column.
 */
package si.peldero.facility.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import si.peldero.facility.R

class RecyclerItemGridDecoration(private val margin: Int, private val wideTopMargin: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        (parent.layoutManager as? GridLayoutManager)?.let { gridLayoutManager ->
            // index of the item in the full list
            val layoutPosition = parent.getChildAdapterPosition(view)
            if (layoutPosition == RecyclerView.NO_POSITION) {
                return
            }

            // number of columns the item spans
            val spanSize = gridLayoutManager.spanSizeLookup.getSpanSize(layoutPosition)

            // column index of the item within its row
            val spanIndex = gridLayoutManager.spanSizeLookup.getSpanIndex(layoutPosition,
                    gridLayoutManager.spanCount)

            // number of spans in the layout
            val spanCount = gridLayoutManager.spanCount

            // An item is wide when it fills every column, e.g. span 3 of 3.
            val wide = spanSize == spanCount

            val isHeading = gridLayoutManager.getItemViewType(view) == R.id.typeSectionHeadingWrapper

            // A narrow item is in the first row when its position equals its column index, e.g.
            // position 2 at column 2 with three columns, assuming the items before it span one
            // column each.
            val isFirstChild = when (wide) {
                true -> layoutPosition == 0
                else -> layoutPosition == spanIndex
            }

            outRect.top = when {
                wide && !isHeading -> wideTopMargin
                isFirstChild -> margin
                else -> 0
            }
            outRect.bottom = margin
            // Items in the first column get margin on both sides, while other narrow items get it
            // only on the right. Adjacent cells therefore share one margin rather than two.
            when {
                !wide && spanIndex == 0 -> { // first column
                    outRect.left = margin
                    outRect.right = margin
                }
                !wide && spanIndex != gridLayoutManager.spanCount -> { // other columns
                    outRect.right = margin
                }
                else -> { // full-width items
                    outRect.left = margin
                    outRect.right = margin
                }
            }
        }
    }

}
