/*
 * Defines a header row for a FastAdapter list that shows a title, a count and an optional release
 * button. bindView copies the item's title and count into the row and wires the button to the
 * item's own callback. The companion holds fixed identifiers for the two header rows.
 */
package si.peldero.facility.workallocation.items

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.facility.R

class WorkAllocationTitleItem(
    val title: String,
    var count: Int,
    languageId: String,
    var showButton: Boolean,
    private val onButtonClicked: () -> Unit,

    identifier: Long
) : AbstractParentItem(AbstractHolder(identifier)) {

    /**
     * Assigns the constructor identifier to the item's identifier property as well as handing it
     * to AbstractHolder.
     */
    init {
        this.identifier = identifier
    }
    override val layoutRes: Int
        get() = R.layout.work_allocation_title_item
    override val type: Int
        get() = R.id.work_allocation_title_item

    override fun getViewHolder(v: View) = ViewHolder(v)

    class ViewHolder(view: View) : FastAdapter.ViewHolder<WorkAllocationTitleItem>(view) {
        private val title: TextView = view.findViewById(R.id.title)
        private val count: TextView = view.findViewById(R.id.count)
        private val button: Button = view.findViewById(R.id.btn_release)

        override fun bindView(item: WorkAllocationTitleItem, payloads: List<Any>) {
            title.text = item.title
            count.text = item.count.toString()
            // GONE rather than INVISIBLE, so a hidden button takes no space; count and showButton
            // are mutable and only show their new values after the row is rebound.
            button.visibility = if (item.showButton) View.VISIBLE else View.GONE
            // The listener is set again on every bind, so a recycled view always calls the
            // callback of the item it currently shows.
            button.setOnClickListener{ item.onButtonClicked() }

        }

        override fun unbindView(item: WorkAllocationTitleItem) {

        }
    }

    companion object {

        // Identifiers of the header items for the unassigned and assigned rooms
        val UNASSIGNED_ROOMS_IDENTIFIER: Long = -100
        val ASSIGNED_ROOMS_IDENTIFIER: Long = -200
    }
}
