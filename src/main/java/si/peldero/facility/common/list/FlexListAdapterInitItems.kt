/*
 * Loads items from a suspend block, transforms each item's search sequence and syncs state
 * handlers with the saved bundle, then stores a sorted copy and notifies the adapter.
 */
package si.peldero.facility.common.list

import android.os.Bundle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal suspend fun FlexListAdapter<FlexListAdapter.DataItem, *>.initItems(
    initBlock: (suspend () -> Iterable<FlexListAdapter.DataItem>),
    savedInstanceState: Bundle? = null,
    onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
    onComplete: (suspend (Int) -> Unit)? = null
) {
    val dataList = mutableListOf<FlexListAdapter.DataItem>()
    initBlock().forEach {
        it.transformSearchSequence()
        dataList.add(it)
    }
    // Handlers get the unsorted list before sorting replaces dataList.
    initSyncToSateHandlers(savedInstanceState, dataList)
    // The stored list is the sorted copy.
    this@initItems.dataList = getSortedList(dataList).toMutableList()
    // Completion callbacks then get the item count.
    notifyDataChanged(onCompleteDispatcher) {
        runInitItemsOnComplete(onComplete)
    }
}
