/*
 * Filters or copies the adapter's data list, then passes that snapshot to the callback on the
 * chosen dispatcher.
 */
package si.peldero.facility.common.list

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T : FlexListAdapter.DataItem> FlexListAdapter<T, *>.getDataList(
    predicate: ((T) -> Boolean)? = null,
    onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
    onComplete: suspend (dataList: List<T>?) -> Unit
) {
    val dataList = if (predicate != null) {
        this@getDataList.dataList.filter { predicate(it) }
    } else {
        // toList copies, so later changes to the adapter's list don't reach the callback.
        this@getDataList.dataList.toList()
    }

    withContext(onCompleteDispatcher) {
        onComplete(dataList)
    }
}
