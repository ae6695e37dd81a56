/*
 * Filters the adapter's full data list by a search text and applies the result through DiffUtil,
 * using the adapter's isFiltering flag so only one run is active at a time. A request made during
 * a run just overwrites the pending constraint, so only the latest one is applied, and the
 * finishing run starts filterDataList again with it. Filtering and diffing run on dataDispatcher,
 * while swapping the filtered list, dispatching updates and the callbacks run on the main context.
 */
package si.peldero.facility.common.list

import androidx.recyclerview.widget.DiffUtil
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import si.peldero.common.utils.withMainContext

internal class FlexListAdapterFilterDataList(
    private val adapter: FlexListAdapter<FlexListAdapter.DataItem, *>,
    private val searchText: String?,
    private val onComplete: (suspend (Int) -> Unit)?,
    private val onCompleteDispatcher: CoroutineDispatcher,
) {

    suspend fun execute() {
        if (adapter.isFiltering) {
            // If filtering, save to pending
            adapter.pendingFilterConstraint = searchText
            // A separate flag is needed because a pending null search text is still a valid
            // request.
            adapter.hasPendingFilter = true
        } else {
            adapter.isFiltering = true
            adapter.filterConstraint = searchText
            // Double buffering
            // Create temp old immutable list copy
            adapter.dataListTempOld = adapter.dataListFiltered.toList()
            withContext(adapter.dataDispatcher) {
                // Filter
                val filteredList = adapter.getFilteredList(
                    searchText,
                    adapter.dataList.toList(),
                )
                val newSize = filteredList.size

                // Create temp new list
                adapter.dataListTempNew = filteredList

                // Calculate Diff between temp lists
                val diffResults = DiffUtil.calculateDiff(adapter.diffCallback)

                withMainContext {
                    // Prepare data
                    adapter.dataListFiltered = adapter.dataListTempNew.toList()
                    // Initiate changes
                    diffResults.dispatchUpdatesTo(adapter.updateCallback)
                    // Cleared before the callbacks, so a filter started from inside them runs at
                    // once instead of becoming pending.
                    adapter.isFiltering = false

                    onComplete?.let { listener ->
                        withContext(onCompleteDispatcher) { listener(newSize) }
                    }
                    adapter.onDataChangeListener?.invoke(
                        newSize,
                        adapter.dataListTempNew,
                    )

                    if (adapter.hasPendingFilter) {
                        val nextSearchText = adapter.pendingFilterConstraint
                        adapter.pendingFilterConstraint = null
                        adapter.hasPendingFilter = false
                        adapter.filterDataList(nextSearchText)
                    }
                }
            }
        }
    }

}
