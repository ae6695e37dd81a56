/*
 * Backs a ViewPager2 with one FilteredTaskListFragment per tab item, keyed by each item's id.
 * updateTabList first snapshots the current and new lists on the main thread. It then computes a
 * DiffUtil diff in the caller's context, and back on the main thread it swaps tabList and
 * dispatches the diff. Inserts and removals both notify the adapter and call the matching
 * listener, changes only call the listener, and moves only notify the adapter. The two temp lists
 * are the state shared between diffCallback and updateTabList.
 */
package si.peldero.facility.tasks

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.viewpager2.adapter.FragmentStateAdapter
import si.peldero.common.utils.withMainContext

class TasksPagerAdapter(
    fragment: Fragment,
    private val requestKey: String,
    dataLst: List<TasksTabItem>,
    private val onTabItemRangeChangedListener: (positionStart: Int, itemCount: Int) -> Unit,
    private val onTabItemRangeInsertedListener: (positionStart: Int, itemCount: Int) -> Unit,
    private val onTabItemRangeRemovedListener: (positionStart: Int, itemCount: Int) -> Unit
) :
    FragmentStateAdapter(fragment) {

    /**
     * Replaced wholesale rather than mutated by updateTabList; getItemId and containsItem read ids
     * from it, so ids should be unique per tab.
     */
    var tabList: List<TasksTabItem> = dataLst.toMutableList()
    /**
     * Snapshots read by diffCallback; both must be set before calculateDiff runs and left
     * unchanged until it returns.
     */
    private var tabListTempOld = listOf<TasksTabItem>()
    private var tabListTempNew = listOf<TasksTabItem>()

    private val diffCallback: DiffUtil.Callback = object : DiffUtil.Callback() {

        override fun getOldListSize(): Int = tabListTempOld.size

        override fun getNewListSize(): Int = tabListTempNew.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Matching by id lets a tab whose contents changed be reported as changed rather than
            // removed and reinserted.
            return tabListTempOld[oldItemPosition].id == tabListTempNew[newItemPosition].id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return tabListTempOld[oldItemPosition] == tabListTempNew[newItemPosition]
        }
    }

    private val updateCallback = object : ListUpdateCallback {

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            onTabItemRangeChangedListener(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
            onTabItemRangeInsertedListener(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
            onTabItemRangeRemovedListener(position, count)
        }
    }

    override fun getItemCount(): Int {
        return tabList.size
    }

    override fun getItemId(position: Int): Long {
        return tabList[position].id
    }

    /**
     * Linear scan of tabList; FragmentStateAdapter calls this to decide whether a kept fragment
     * still belongs to a page, and an empty list yields false.
     */
    override fun containsItem(itemId: Long): Boolean {
        if (tabList.isNotEmpty()) {
            for (item in tabList) {
                if (item.id == itemId) {
                    return true
                }
            }
        }
        return false
    }

    override fun createFragment(position: Int): Fragment {
        return FilteredTaskListFragment.newInstance(
            tabList[position], requestKey,
            tabList[position].id
        )
    }

    fun getItem(position: Int): TasksTabItem {
        return tabList[position]
    }

    fun getItem(itemId: Long): TasksTabItem? {
        for (item in tabList) {
            if (item.id == itemId) {
                return item
            }
        }
        return null
    }

    fun getItemPosition(itemId: Long): Int {
        var position = 0
        for (item in tabList) {
            if (item.id == itemId) {
                return position
            }
            position++
        }
        // Returns -1 when no item has that id, for example after its tab was removed.
        return -1
    }

    // Lists are swapped on the main thread; the diff itself runs in the caller's context.
    suspend fun updateTabList(list: List<TasksTabItem>) {
        withMainContext {
            tabListTempOld = tabList.toList()
            tabListTempNew = list
        }
        val result = DiffUtil.calculateDiff(diffCallback)
        withMainContext {
            // Assigned before dispatching, so anything that reads tabList during the notifications
            // sees the new positions.
            tabList = tabListTempNew
            result.dispatchUpdatesTo(updateCallback)
        }
    }
}
