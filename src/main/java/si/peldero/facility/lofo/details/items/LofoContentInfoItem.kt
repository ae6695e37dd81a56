/*
 * Displays a list of icon, title and description rows inside a nested RecyclerView. Each bind
 * installs a new LofoDetailsContentListAdapter over the item's LofoContentItem list, with a
 * vertical LinearLayoutManager.
 */
package si.peldero.facility.lofo.details.items

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import si.peldero.facility.R

class LofoContentInfoItem(val lofoContentItems: List<LofoContentItem>) : AbstractItem<LofoContentInfoItem.ViewHolder>() {

    override val layoutRes: Int
        get() = R.layout.lofo_details_content_item_layout

    override val type: Int
        get() = 2131362233

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoContentInfoItem>(view) {
        private val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)

        override fun bindView(item: LofoContentInfoItem, payloads: List<Any>) {
            val ctx = itemView.context
            // The adapter is replaced on every bind, so the nested list always reflects this
            // item's rows.
            recyclerView.adapter = LofoDetailsContentListAdapter(item.lofoContentItems)
            recyclerView.layoutManager = LinearLayoutManager(ctx)
        }

        override fun unbindView(item: LofoContentInfoItem) {

        }

    }
}
