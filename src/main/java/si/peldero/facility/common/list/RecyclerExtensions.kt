/*
 * Captures and restores a RecyclerView's scroll state as a ScrollPosition, which holds the first
 * visible adapter position and a pixel offset. getScrollPosition dispatches on the layout manager
 * type, asking a linear, staggered-grid or flexbox manager for its first visible (or first
 * completely visible) item. It returns null for a null view, a missing or unsupported manager, or
 * when no item is visible. scrollToPosition dispatches the same way and restores both position and
 * offset for linear and staggered managers. For flexbox it restores only the position, and other
 * managers are ignored.
 */
package si.peldero.facility.common.list

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.flexbox.FlexboxLayoutManager

import kotlin.math.min

fun RecyclerView?.getScrollPosition(completelyVisible: Boolean): ScrollPosition? {
    var position: ScrollPosition? = null
    val manager = this?.layoutManager ?: return position
    // Staggered grids report one first position per span; only the first two are compared, so [5,
    // 2, 0] yields 2 and [-1, 4] yields 4.
    val definedPosition = when (manager) {
        is LinearLayoutManager -> manager.findFirstVisibleItemPosition(completelyVisible)
        is StaggeredGridLayoutManager -> manager.findFirstVisibleItemPositions(completelyVisible)
            .let { if (it.size > 1) minDefined(it[0], it[1]) else it[0] }
        is FlexboxLayoutManager -> manager.findFirstVisibleItemPosition(completelyVisible)
        else -> return position
    }

    if (definedPosition != RecyclerView.NO_POSITION) {
        val view = manager.findViewByPosition(definedPosition)
        val offset = if (view != null) {
            // The offset is the decorated top minus the top decoration height, e.g. a decorated
            // top of -30 with a 10px decoration gives -40.
            manager.getDecoratedTop(view) - manager.getTopDecorationHeight(view)
        } else {
            // If the view for the position is not laid out, the offset falls back to 0.
            0
        }
        position = ScrollPosition(definedPosition, offset)
    }
    return position
}

/**
 * Treats NO_POSITION as absent; when both inputs are NO_POSITION, NO_POSITION is returned.
 */
private fun minDefined(first: Int, second: Int): Int = when {
    first == RecyclerView.NO_POSITION -> second
    second == RecyclerView.NO_POSITION -> first
    else -> min(first, second)
}

private fun LinearLayoutManager.findFirstVisibleItemPosition(completelyVisible: Boolean): Int =
    if (completelyVisible) findFirstCompletelyVisibleItemPosition() else findFirstVisibleItemPosition()
private fun StaggeredGridLayoutManager.findFirstVisibleItemPositions(completelyVisible: Boolean): IntArray =
    if (completelyVisible) findFirstCompletelyVisibleItemPositions(null) else findFirstVisibleItemPositions(null)
private fun FlexboxLayoutManager.findFirstVisibleItemPosition(completelyVisible: Boolean): Int =
    if (completelyVisible) findFirstCompletelyVisibleItemPosition() else findFirstVisibleItemPosition()


fun RecyclerView?.scrollToPosition(scrollPosition: ScrollPosition) {
    val manager = this?.layoutManager
    // Flexbox is restored without the offset, so a partly scrolled first item snaps to its start.
    when (manager) {
        is LinearLayoutManager -> manager.scrollToPositionWithOffset(
            scrollPosition.position,
            scrollPosition.offset
        )
        is StaggeredGridLayoutManager -> manager.scrollToPositionWithOffset(
            scrollPosition.position,
            scrollPosition.offset
        )
        is FlexboxLayoutManager -> manager.scrollToPosition(scrollPosition.position)
    }
}
