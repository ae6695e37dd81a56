package si.peldero.facility.common.list

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import si.peldero.facility.common.list.FlexExpandableListAdapter.ParentDataItem
import si.peldero.facility.common.list.FlexListAdapter.DataItem

internal suspend fun <P, PVH, C, CVH> flattenDataList(
    dataList: List<DataItem>,
    dispatcher: CoroutineDispatcher,
    onComplete: suspend (List<DataItem>) -> Unit
) {
    // Non-parent items are dropped. Each parent is followed by all its children, whatever
    // isExpanded says: A[a1,a2], B[] gives A, a1, a2, B.
    val parentList = dataList.filterIsInstance<ParentDataItem>()
    val list = mutableListOf<DataItem>()
    parentList.forEach {
        val sub = mutableListOf<DataItem>(it)
        sub.addAll(it.childList)
        list.addAll(sub)
    }
    // onComplete runs on the given dispatcher.
    withContext(dispatcher){
        onComplete(list)
    }
}
