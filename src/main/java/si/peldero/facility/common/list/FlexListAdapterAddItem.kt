/*
 * Adds one item produced by a suspend block to a FlexListAdapter unless an item with the same
 * identifier already exists, then rebuilds the list from getSortedList. The callback gets null on
 * a duplicate and the new item otherwise, either through notifyDataChanged or directly on
 * onCompleteDispatcher when notification is off.
 */
package si.peldero.facility.common.list

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import si.peldero.facility.common.list.FlexListAdapter.DataItem

internal class FlexListAdapterAddItem(
    private val adapter: FlexListAdapter<DataItem, *>,
    private val addBlock: suspend () -> DataItem,
    private val onComplete: (suspend (DataItem?) -> Unit)?,
    private val notifyChange: Boolean,
    private val onCompleteDispatcher: CoroutineDispatcher,
) {

    suspend fun execute() {
        val newItem = addBlock()
        // Duplicates are matched by identifier only, so an item whose identifier is already
        // present is dropped rather than replacing the existing one.
        val index = adapter.dataList.indexOfFirst { it.identifier == newItem.identifier }
        if (index >= 0) {
            // Item already present
            onComplete?.let { listener ->
                withContext(onCompleteDispatcher) { listener(null) }
            }
            return
        }
        newItem.transformSearchSequence()
        adapter.syncToSateHandlers(newItem)
        adapter.dataList.add(newItem)
        adapter.dataList = adapter.getSortedList(adapter.dataList).toMutableList()
        val atomicComplete: (suspend CoroutineScope.() -> Unit)? = if (onComplete != null) {
            { onComplete?.invoke(newItem) }
        } else null
        if (notifyChange) {
            adapter.notifyDataChanged(onCompleteDispatcher, atomicComplete)
        } else {
            onComplete?.let { listener ->
                withContext(onCompleteDispatcher) { listener(newItem) }
            }
        }
    }

}
