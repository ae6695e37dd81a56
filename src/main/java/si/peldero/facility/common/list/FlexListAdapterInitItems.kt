package si.peldero.facility.common.list

import android.os.Bundle
import kotlinx.coroutines.CoroutineDispatcher

internal suspend fun <T, VH : ListAdapterBase.ViewHolderBase> FlexListAdapter<T, VH>.initItems(
    initBlock: (suspend () -> Iterable<FlexListAdapter.DataItem>),
    savedInstanceState: Bundle?,
    onCompleteDispatcher: CoroutineDispatcher,
    onComplete: (suspend (Int) -> Unit)?
) {
    val dataList = mutableListOf<FlexListAdapter.DataItem>()
    // Each item's search sequence is transformed before state handlers and sorting see it.
    initBlock().forEach {
        it.transformSearchSequence()
        dataList.add(it)
    }
    initSyncToSateHandlers(savedInstanceState, dataList)
    // The stored list is the sorted copy, cast unchecked to T.
    @Suppress("UNCHECKED_CAST")
    this@initItems.dataList = getSortedList(dataList).toMutableList() as MutableList<T>
    // Completion callbacks run only after the change notification.
    notifyDataChanged(onCompleteDispatcher) {
        runInitItemsOnComplete(onComplete)
    }
}
