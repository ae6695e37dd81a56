/*
 * Binds the add-users row. It shows the hint text and switches the row between full width with the
 * hint visible and content width with the hint gone. Taps on the hint and on the add button both
 * go to one callback. onDestroy removes both listeners.
 */
package si.peldero.facility.noticeboard.add.user

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class NoticeAddUserNewViewHolder(
    view: View,
    private val onAddUsersClicked: () -> Unit
) : FlexListAdapter.ViewHolder<NoticeAddUserNewDataItem>(view) {

    private val addBtn: ImageButton = view.findViewById(R.id.common_item_add)
    private val addUserHint: TextView = view.findViewById(R.id.common_item_add_hint)

    override fun onBind(position: Int, item: NoticeAddUserNewDataItem, payloads: List<Any>) {
        addUserHint.text = item.hintText

        // When the hint is hidden, the row also shrinks to wrap its content, so only the add
        // button takes up space.
        if (item.isHintVisible) {
            changeWidth(itemView, ViewGroup.LayoutParams.MATCH_PARENT)
            addUserHint.visibility = View.VISIBLE
        } else {
            changeWidth(itemView, ViewGroup.LayoutParams.WRAP_CONTENT)
            addUserHint.visibility = View.GONE
        }

        addUserHint.setOnClickListener {
            onAddUsersClicked()
        }

        addBtn.setOnClickListener {
            onAddUsersClicked()
        }
    }

    override fun onDestroy() {
        addUserHint.hint = null
        addUserHint.setOnClickListener(null)
        addBtn.setOnClickListener(null)
    }

    private fun changeWidth(view: View, width: Int) {
        val layoutParams = view.layoutParams
        // Assigning layoutParams makes the view lay out again, so this only happens when the width
        // actually changes, not on every rebind.
        if (layoutParams.width != width) {
            layoutParams.width = width
            view.layoutParams = layoutParams
        }
    }
}
