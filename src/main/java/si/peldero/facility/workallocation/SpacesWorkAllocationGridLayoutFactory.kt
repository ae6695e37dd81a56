/*
 * Creates a five-column grid for the work allocation list. Space and user-space items each occupy
 * one column, and every other item spans all five columns, taking a full row.
 */
package si.peldero.facility.workallocation

import androidx.recyclerview.widget.GridLayoutManager
import si.peldero.facility.workallocation.items.WorkAllocationSpaceItem
import si.peldero.facility.workallocation.items.WorkAllocationUserSpaceItem

internal class SpacesWorkAllocationGridLayoutFactory(private val fragment: SpacesWorkAllocationFragment) : () -> GridLayoutManager {
    override fun invoke(): GridLayoutManager {
        return GridLayoutManager(fragment.context, 5).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The item is read from the fragment's adapter at lookup time, so
                    // adapterWrapper must already be set before the layout measures its children.
                    val item = fragment.adapterWrapper.adapter.getItem(position)
                    return if (item is WorkAllocationSpaceItem || item is WorkAllocationUserSpaceItem)
                        1
                    else
                        5
                }
            }
        }
    }
}
