package si.peldero.facility.common.list

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import si.peldero.facility.common.list.FlexListAdapter.DataItem

/**
 * Updates the first data item matching [predicate] and re-sorts the list.
 *
 *
 * @param predicate Identifies the item to update
 * @param updateBlock Block that modifies a copy of the data item and returns new data item
 * @param onComplete Call this when update is completed; receives the updated item, or <code>null</code> if no item matched
 * @param notifyChange if <code>true</code> notifyDataChanged is called with <code>onComplete</code>, otherwise only <code>onComplete</code> is called
 * @param onCompleteDispatcher coroutine dispatcher to call <code>onComplete</code> on
 * */
internal suspend fun <T : DataItem, VH : FlexListAdapter.ViewHolder<T>> FlexListAdapter<T, VH>.updateItem4(
    predicate: (T) -> Boolean,
    updateBlock: suspend (T) -> T,
    onComplete: (suspend (T?) -> Unit)?,
    notifyChange: Boolean,
    onCompleteDispatcher: CoroutineDispatcher
) {

    // A result of -1 means nothing matched; onComplete then gets null on onCompleteDispatcher and
    // the list is left untouched.
    val index = dataList.indexOfFirst(predicate)
    if (index <= -1) {
        onComplete?.run {
            withContext(onCompleteDispatcher) {
                this@run(null)
            }
        }
        return
    }

    // If the copied entry is not a T, the function returns without changing the list or calling
    // onComplete.
    val item = dataList[index].copyDataItem() as? T ?: return

    // Both calls run on the updated item before it is stored and before sorting.
    val updatedItem = updateBlock(item).also {
        it.transformSearchSequence()
        syncToSateHandlers(it)
    }

    dataList[index] = updatedItem

    // The update may change the sort key, so the item may end up at a position other than index.
    dataList = (getSortedList(dataList)).toMutableList()

    // Wrapped so notifyDataChanged can run onComplete after it has notified the data change.
    val completed: (suspend CoroutineScope.() -> Unit)? =
        if (onComplete != null) {
            { onComplete(updatedItem) }
        } else null
    if (notifyChange)
        notifyDataChanged(onCompleteDispatcher, completed)
    else
        onComplete?.let { onComplete ->
            withContext(onCompleteDispatcher) {
                onComplete(updatedItem)
            }
        }
}
