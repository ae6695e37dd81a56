/*
 * Backs the noticeboard RecyclerView with a list of notice items, plus an optional "add new" entry
 * shown in place of a first row. initMessageItems loads the list, and batchMessageItemChanges
 * applies later add, update and remove changes to it. Filtering and sorting then keep the "add
 * new" entry at the top, with notices ordered newest first. Clicks, seen events and insert
 * notifications are forwarded to the callbacks passed to the constructor.
 */
package si.peldero.facility.noticeboard

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListAdapter.DataItem
import si.peldero.network.api.ChangeType

class NoticeboardListAdapter(
    private val onItemClickListener: (String, Long) -> Unit,
    private val onAddNewItemClickListener: () -> Unit,
    private val onItemSeenListener: (String) -> Unit,
    private val onItemMarkAsSeenListener: (String) -> Unit,
    private val onItemInsertedListener: ((Int, Int, (Int, Int) -> Unit) -> Unit)?,
    private val searchOpenedListener: () -> Boolean
) : FlexListAdapter<DataItem, FlexListAdapter.ViewHolder<DataItem>>() {

    /**
     * Both are null, so filtering and ordering come from the overridden getFilteredList and
     * getSortedList below.
     */
    override val filterPredicate: ((DataItem) -> Boolean)? = null
    override val sortComparator: java.util.Comparator<DataItem>? = null

    override fun getViewHolder(
        view: View,
        viewType: Int
    ): ViewHolder<DataItem> =
        when (viewType) {
            // The view type chooses the holder class; every type other than ITEM_ADD_NEW gets a
            // NoticeViewHolder.
            ITEM_ADD_NEW -> NoticeAddNewViewHolder(
                view = view,
                onItemClickListener = onAddNewItemClickListener
            )
            else -> NoticeViewHolder(
                view = view,
                onItemClickListener = onItemClickListener,
                onItemSeenListener = onItemSeenListener,
                onItemMarkAsSeenListener = onItemMarkAsSeenListener
            )
        } as ViewHolder<DataItem>

    override fun getFilteredList(
        constraint: CharSequence?,
        dataList: List<DataItem>
    ): List<DataItem> {
        // Sorting runs after the base filter, so the "add new" entry is already first before it
        // may be dropped.
        val list = getSortedList(super.getFilteredList(constraint, dataList))
        // The "add new" item is hidden while searching
        return if (constraint.isNullOrEmpty() && !searchOpenedListener())
            // The entry stays only when there is no constraint and searchOpenedListener reports
            // that search is closed.
            list
        else
            list.filter { it.viewType != ITEM_ADD_NEW }
    }

    /**
     * Example: [notice created 5, addNew, notice created 9] becomes [addNew, notice 9, notice 5].
     * Items that are neither type are dropped.
     */
    override fun getSortedList(dataList: List<DataItem>): List<DataItem> {
        val reportAddNewItems = dataList.filterIsInstance<NoticeAddNewDataItem>()
        val reports = dataList.filterIsInstance<NoticeDataItem>().sortedByDescending { it.created }
        return reportAddNewItems + reports
    }

    /**
     * In detailed mode no "add new" entry is added. Each event is copied before it is stored.
     */
    fun initMessageItems(context: Context, eventList: List<NoticeDataItem>, isDetailed: Boolean) = launchOnMain {
        initItems {
            mutableListOf<DataItem>().apply {
                if (!isDetailed) {
                    add(NoticeAddNewDataItem.newItem(context, ITEM_ADD_NEW))
                }
                addAll(eventList.map { it.copyDataItem() })
            }
        }
    }

    /**
     * Each change is applied with notifyChange = false, and a single notifyDataChanged at the end
     * reports all of them.
     */
    fun batchMessageItemChanges(
        listChanges: List<NoticeboardListContract.NoticeDataChange>,
        onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main, // coroutine dispatcher for onComplete callback
        onComplete: (suspend (changeCount: Int) -> Unit)? = null
    ) = launchOn(dispatcher) {
        listChanges.forEach { itemChange ->
            when (itemChange.changeType) {
                // Added or updated changes with a null dataItem are skipped.
                ChangeType.ITEM_ADDED -> itemChange.dataItem?.let { item ->
                    addItem(notifyChange = false) {
                        item.copyDataItem()
                    }
                }
                ChangeType.ITEM_UPDATED -> itemChange.dataItem?.let { item ->
                    val itemId = item.documentReferenceId
                    // Only a NoticeDataItem with the same documentReferenceId matches.
                    setItem({ it is NoticeDataItem && it.documentReferenceId == itemId }, notifyChange = false) {
                        (it as? NoticeDataItem)?.updateItem(item) ?: item.copyDataItem()
                    }
                }
                ChangeType.ITEM_REMOVED -> {
                    val itemId = itemChange.documentReferenceId
                    removeItem({ it is NoticeDataItem && it.documentReferenceId == itemId }, notifyChange = false)
                }
                else -> {}
            }
        }
        // onComplete receives listChanges.size, which also counts changes that were skipped.
        notifyDataChanged(onCompleteDispatcher, onComplete?.let { block -> { block(listChanges.size) } })
    }

    override fun getLayoutRes(viewType: Int): Int {
        return when (viewType) {
            ITEM_ADD_NEW -> R.layout.messages_add_new_item_layout
            else -> R.layout.messages_item_layout
        }
    }

    /**
     * The listener gets a callback that runs the base insertion handling, so it decides when that
     * runs. With a null listener, the base handling does not run.
     */
    override fun onItemInserted(positionStart: Int, itemCount: Int) {
        onItemInsertedListener?.invoke(positionStart, itemCount) { start, count ->
            super.onItemInserted(start, count)
        }
    }

    companion object {
        private const val ITEM_ADD_NEW = 1
    }
}
