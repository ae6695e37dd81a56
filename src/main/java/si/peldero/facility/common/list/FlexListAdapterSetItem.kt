/*
 * Inserts or replaces the first item matching a predicate with what setBlock returns, given a copy
 * of the current item or null. A null result leaves the list alone; otherwise the item is synced,
 * placed and re-sorted, and onComplete gets it after notification or directly.
 */
package si.peldero.facility.common.list

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import si.peldero.facility.common.list.FlexListAdapter.DataItem

suspend fun FlexListAdapter<DataItem, *>.setItem(
    predicate: (DataItem) -> Boolean,
    setBlock: (suspend (DataItem?) -> DataItem?),
    onComplete: (suspend (DataItem?) -> Unit)?,
    notifyChange: Boolean,
    onCompleteDispatcher: CoroutineDispatcher
) {
    val index = dataList.indexOfFirst(predicate)
    val currentItem = if (index > -1) {
        // copying existing instance instead of passing reference
        // to avoid instance mutations
        dataList[index].copyDataItem() as? DataItem
    } else null

    // Returning null from setBlock cancels the change and reports null to onComplete.
    val removed = setBlock(currentItem)
    if (removed == null) {
        if (onComplete != null) {
            withContext(onCompleteDispatcher) {
                onComplete(null)
            }
        }
        return
    }

    removed.transformSearchSequence()
    syncToSateHandlers(removed)

    // A found index means replace in place; otherwise the item is appended, then re-sorted below.
    if (index > -1) {
        dataList[index] = removed
    } else {
        dataList.add(removed)
    }
    dataList = getSortedList(dataList).toMutableList()

    val nonNullOnComplete: (suspend CoroutineScope.() -> Unit)? =
        if (onComplete == null) null else { { onComplete(removed) } }

    if (notifyChange) {
        notifyDataChanged(onCompleteDispatcher, onComplete = nonNullOnComplete)
    } else onComplete?.let {
        withContext(onCompleteDispatcher) {
            it(removed)
        }
    }
}
