/*
 * Shows the task's assigned users as removable entries in a nested staggered grid, backed by the
 * mutable users list, which is also saved to and restored from a Bundle under "users". Binding
 * rebuilds the nested adapter from that list. A close click removes the user from the list and
 * reports its id through onUserRemoved. The click then diff-removes the entry from the nested
 * adapter and calls onLastItemDeleted once none remain. The grid then switches between two and
 * three columns to fit the new count.
 */
package si.peldero.facility.tasks.add.items

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil
import com.mikepenz.fastadapter.items.AbstractItem

import si.peldero.common.models.InputType
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.common.list.saved_state.SelectedStateHandler.SavedState
import si.peldero.facility.util.showIf

internal class TaskUsersItem(inputType: InputType,
                             val users: MutableList<SavedState> = mutableListOf(),
                             override var isEnabled: Boolean,
                             private val onUserRemoved: (userId: Long) -> Unit,
                             private val onLastItemDeleted: () -> Unit)
    : AbstractSortableItem<TaskUsersItem.ViewHolder>() {

    override val layoutRes: Int
        get() = R.layout.item_task_users
    override val type: Int
        get() = R.id.task_users_item_id
    /**
     * Same ordering rule as the other task items: the InputType ordinal decides the position.
     */
    override val sortOrder = inputType.ordinal
    override val savedInstanceStateKey: String
        get() = "add_task_users_item"

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList("users", ArrayList(users))
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Cleared first so the restored list replaces, not extends, the current one.
        users.clear()

        savedInstanceState.getParcelableArrayList<SavedState>("users")?.let { users ->
            this.users.addAll(users)
        }

    }

    class ViewHolder(view: View): FastAdapter.ViewHolder<TaskUsersItem>(view) {

        private val recyclerView: RecyclerView = view.findViewById(R.id.recycler_users)

        private val fastAdapter: FastItemAdapter<UserItem> by lazy {
            FastItemAdapter<UserItem>()
        }

        /**
         * Remembers the column count in use so the layout manager is only rebuilt when the count
         * changes; it starts at 3 to match the layout set in init.
         */
        private var currentSpanCount = 3

        init {
            recyclerView.adapter = fastAdapter
            recyclerView.layoutManager = StaggeredGridLayoutManager(currentSpanCount, StaggeredGridLayoutManager.VERTICAL)
        }

        override fun unbindView(item: TaskUsersItem) {
        }

        override fun bindView(item: TaskUsersItem, payloads: List<Any>) {

            // Every bind replaces the nested items; each entry copies the parent's isEnabled and
            // captures this bound item in its close callback.
            fastAdapter.set(item.users.map { user ->
                UserItem(user, item.isEnabled) { userItem ->
                    item.users.remove(userItem.user)
                    item.onUserRemoved(userItem.user.id)
                    // The entry is removed through a diff rather than a full rebind, so the
                    // remaining entries keep their views.
                    fastAdapter.itemAdapter.removeItem(userItem)

                    // Checked after removal, so it fires only when the last remaining entry was
                    // just closed.
                    if (fastAdapter.adapterItemCount == 0) {
                        item.onLastItemDeleted()
                    }

                    updateLayoutManager()
                }
            })

            // For example, binding two users leaves two columns, while four users give three.
            updateLayoutManager()
        }

        private fun ItemAdapter<UserItem>.removeItem(item: UserItem) {
            // Keeps every adapter item not equal to the given one and lets FastAdapterDiffUtil
            // dispatch the change.
            FastAdapterDiffUtil[this] = adapterItems.filter {
                it != item
            }
        }

        // Three columns once more than two users are shown, otherwise two.
        private fun updateLayoutManager() {
            // Closing one of three users leaves two items, so spanCount drops from 3 to 2 and a
            // new layout manager is set.
            val itemCount = fastAdapter.adapterItemCount
            val spanCount = when {
                itemCount > 2 -> 3
                else -> 2
            }

            if (spanCount != currentSpanCount) {
                recyclerView.layoutManager = StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL)
                currentSpanCount = spanCount
            }
        }
    }

    /**
     * One user entry; the close callback receives the entry itself so the parent can remove it by
     * equality.
     */
    class UserItem(internal val user: SavedState,
               override var isEnabled: Boolean,
               private val onCloseClicked: (UserItem) -> Unit) : AbstractItem<UserItem.ViewHolder>() {

        override fun getViewHolder(v: View): ViewHolder {
            return ViewHolder(v)
        }

        override val layoutRes: Int
            get() = R.layout.item_task_text_deletable
        override val type: Int
            get() = R.id.user_item_id

        class ViewHolder(view: View) : FastAdapter.ViewHolder<UserItem>(view) {
            private val titleText: TextView = view.findViewById(R.id.item_title)
            private val closeIcon: ImageView = view.findViewById(R.id.icon_close)

            override fun bindView(item: UserItem, payloads: List<Any>) {
                // Close icon visibility follows isEnabled through showIf, so a disabled parent
                // offers no removal.
                closeIcon.showIf {
                    item.isEnabled
                }
                titleText.text = item.user.title
                // The listener is set again on every bind, so a recycled view always reports the
                // item currently bound to it.
                closeIcon.setOnClickListener {
                    item.onCloseClicked(item)
                }
            }

            override fun unbindView(item: UserItem) {
            }
        }
    }
}
