/*
 * Shows a list of users that can be ticked. Users already chosen elsewhere appear ticked, greyed
 * and not clickable. initUserItems turns FlexUser records into DataItem rows on the main thread
 * and passes them to the base adapter. ViewHolder binds each row and reports a click with the user
 * id through the constructor callback. Ticks made on this screen are kept in checkedIds, which all
 * holders share, so they survive rebinding.
 */
package si.peldero.facility.workallocation.addmaid

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.Comparator
import si.peldero.common.models.FlexUser
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.getFullName

class UserListRecyclerAdapter(
    private val onItemClickListener: (Long) -> Unit
) :
    FlexListAdapter<UserListRecyclerAdapter.DataItem, UserListRecyclerAdapter.ViewHolder>() {

    override var filterPredicate: ((DataItem) -> Boolean)? = null
    override var sortComparator: Comparator<DataItem>? = null

    /** Ids ticked on this screen; apart from isSelected, which marks users already chosen and greys them out. */
    private val checkedIds = mutableSetOf<Long>()

    override fun getLayoutRes(position: Int): Int = R.layout.user_item_layout


    override fun getViewHolder(view: View, position: Int): ViewHolder {
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : FlexListAdapter.ViewHolder<DataItem>(view) {

        private val userFullName: TextView = view.findViewById(R.id.user_name)
        private val checkbox: CheckBox = view.findViewById(R.id.user_selected_checkbox)
        private val usernameIconShort: TextView = view.findViewById(R.id.username_icon_short)

        override fun onBind(
            position: Int,
            item: DataItem,
            payloads: List<Any>
        ) {
            userFullName.text = item.userText
            // A row shows ticked if it was preselected or ticked here; for example, id 5 in
            // selectedUsers stays ticked even when checkedIds lacks it.
            checkbox.isChecked = item.isSelected || item.id in checkedIds
            usernameIconShort.text = item.shortText

            // CLICK LISTENER
            itemView.setOnClickListener {
                onItemClickListener(item.id)
                // The tick is kept in checkedIds, so a rebind shows the same state.
                if (!checkedIds.remove(item.id)) checkedIds.add(item.id)
                checkbox.isChecked = item.id in checkedIds
            }

            if (item.isSelected) {
                checkbox.setTextColor(ContextCompat.getColor(checkbox.context, R.color.gray_dark))
                // Runs after setOnClickListener, which makes the view clickable, so this order
                // leaves preselected rows unclickable.
                itemView.isClickable = false
                userFullName.setTextColor(ContextCompat.getColor(checkbox.context, R.color.gray_dark))
            }
        }

        /**
         * Drops texts and the listener so a released holder keeps no reference to the old item's
         * click lambda.
         */
        override fun onDestroy() {
            userFullName.text = null
            usernameIconShort.text = null
            itemView.setOnClickListener(null)
        }

    }

    /**
     * Each user whose id is in selectedUsers becomes an isSelected row; contains scans the list
     * once per user.
     */
    fun initUserItems(context: Context, users: List<FlexUser>, selectedUsers: List<Long>) {
        launchOnMain {
            initItems {
                users.map { user ->
                    DataItem.new(context, user).apply {
                        isSelected = selectedUsers.contains(user.id)
                    }
                }
            }
        }
    }

    data class DataItem(
        val id: Long,
        val userText: String,
        private val firstName: String?,
        private val lastName: String?,
        val shortText: String? = "${firstName?.firstOrNull() ?: ""}${lastName?.firstOrNull() ?: ""}"
    ) : FlexListAdapter.DataItem() {
        companion object {
            fun new(context: Context, user: FlexUser): DataItem {
                return DataItem(user.id, user.getFullName(context), user.firstname, user.lastname)
            }
        }

        /**
         * Search matches only first and last name; null parts are left out.
         */
        override fun getSearchValues(): List<String> {
            return listOfNotNull(
                firstName, lastName
            )
        }

        override fun copyData(): DataItem = copy()

    }
}
