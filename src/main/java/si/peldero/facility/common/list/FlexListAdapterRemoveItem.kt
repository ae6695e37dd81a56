/*
 * Removes the first adapter item matching a predicate, re-sorts what remains and passes the
 * removed item, or null if none matched, to an optional callback run after the change notification
 * or directly on the given dispatcher.
 */
package si.peldero.facility.common.list

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import si.peldero.facility.common.list.FlexListAdapter.DataItem

suspend fun FlexListAdapter<DataItem, *>.removeItem(
    predicate: (DataItem) -> Boolean,
    removedBlock: (suspend (DataItem) -> Unit)?,
    onComplete: (suspend (DataItem?) -> Unit)?,
    notifyChange: Boolean,
    onCompleteDispatcher: CoroutineDispatcher
) {
    val index = dataList.indexOfFirst(predicate)
    // No match gives -1, so the list stays untouched and onComplete receives null.
    if (index <= -1) {
        if (onComplete != null) {
            withContext(onCompleteDispatcher) {
                onComplete(null)
            }
        }
        return
    }
    val removed = dataList.removeAt(index)

    removedBlock?.invoke(removed)
    removeFromSateHandlers(removed)

    dataList = getSortedList(dataList).toMutableList()
    // Wraps onComplete as a scope block so notifyDataChanged can run it once notifying is done.
    val nonNullOnComplete: (suspend CoroutineScope.() -> Unit)? =
        if (onComplete == null) null else { { onComplete(removed) } }
    if (notifyChange) {
        notifyDataChanged(onCompleteDispatcher, onComplete = nonNullOnComplete)
    } else if (onComplete != null) {
        withContext(onCompleteDispatcher) { onComplete(removed) }
    }
}
