/*
 * Shows the users picked for a notice as a list: one add item followed by one deletable row per
 * user id, sorted by sortOrder and capped by getMaxItems(). initAddUserItems builds the items on
 * the main thread from the given ids, using getUserList() to resolve each id. A row's delete
 * action runs removeUserItem, which drops the row, refreshes the add item's hint, notifies the
 * view and only then reports the id through onUserRemoved.
 */
package si.peldero.facility.noticeboard.add.user

import android.content.Context
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import si.peldero.common.models.FlexUser
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.common.list.FlexListAdapter

class NoticeAddUsersAdapter(
    private val getUserList: () -> List<FlexUser>,
    private val getMaxItems: () -> Int,
    private val onAddUserClicked: () -> Unit,
    private val onUserRemoved: (Long) -> Unit
) : FlexListAdapter<AbstractSortableItem<Long>, FlexListAdapter.ViewHolder<AbstractSortableItem<Long>>>() {

    override fun getFilteredList(
        sequence: CharSequence?,
        dataList: List<AbstractSortableItem<Long>>
    ): List<AbstractSortableItem<Long>> =
        // Creates a list with one extra item, which is needed to show add item in view
        getSortedList(super.getFilteredList(sequence, dataList)).take(getMaxItems() + 1)

    override val filterPredicate: ((AbstractSortableItem<Long>) -> Boolean)? = null

    override val sortComparator: Comparator<AbstractSortableItem<Long>> =
        compareBy { it.sortOrder }

    fun initAddUserItems(context: Context, userList: List<Long>): Job = launchOnMain {
        // need to resolve tenants from tenantIds here
        val tenants = getUserList()
        initItems {
            mutableListOf<AbstractSortableItem<Long>>().apply {
                add(
                    NoticeAddUserNewDataItem.newItem(
                        context,
                        R.string.generic_send_to,
                        userList.isEmpty(),
                        VIEW_TYPE_ADD
                    )
                )
                addAll(userList.map { userId ->
                    NoticeAddUserDataItem.newItem(context, userId, tenants)
                })
            }
        }
    }

    fun removeUserItem(userId: Long, onComplete: () -> Unit) {
        launchOnMain {
            getDataList { dataList ->
                removeItem({ item ->
                    item is NoticeAddUserDataItem && item.userId == userId
                }, false)
                updateItem({ it is NoticeAddUserNewDataItem }, false) {
                    (it as? NoticeAddUserNewDataItem)?.apply {
                        // Counts the user rows in dataList: with two rows the count is 2 and the
                        // hint stays off; with one row it switches on.
                        updateHintVisibility(dataList.count { it is NoticeAddUserDataItem } <= 1)
                    }
                    it
                }
                // onComplete runs only after the change is pushed to the view on the main
                // dispatcher.
                notifyDataChanged(Dispatchers.Main) {
                    onComplete()
                }
            }
        }
    }

    /**
     * The cast is needed because each holder is built for its own concrete item type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getViewHolder(view: View, viewType: Int): ViewHolder<AbstractSortableItem<Long>> =
        when (viewType) {
            // VIEW_TYPE_ADD is the type given to the add item in initAddUserItems; every other
            // type gets a deletable row.
            VIEW_TYPE_ADD -> NoticeAddUserNewViewHolder(view, onAddUserClicked)
            else -> NoticeAddUserViewHolder(view, onAddUserClicked) { userId ->
                removeUserItem(userId) { onUserRemoved(userId) }
            }
        } as ViewHolder<AbstractSortableItem<Long>>

    override fun getLayoutRes(viewType: Int): Int =
        when (viewType) {
            // Each layout must match the holder chosen for the same view type in getViewHolder.
            VIEW_TYPE_ADD -> R.layout.common_item_new
            else -> R.layout.common_item_deletable
        }

    companion object {
        private const val VIEW_TYPE_ADD = 1
    }

}
