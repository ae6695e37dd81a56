/*
 * Wraps a whole list of guest attribute pairs as one FastAdapter row that hosts its own nested
 * RecyclerView. On each bind it hands the list and the facility id to a
 * GuestAttributesFilterAdapter.
 */
package si.peldero.facility.spaces.filter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager

import si.peldero.facility.R

class GuestAttributesFilterItem(
    private val facilityId: Long,
    attributes: List<Pair<Filter.Item, String>>
) : ModelAbstractItem<List<Pair<Filter.Item, String>>, GuestAttributesFilterItem.ViewHolder>(attributes) {

    override fun getViewHolder(v: View): ViewHolder = ViewHolder(v)
    override val layoutRes: Int get() = R.layout.item_filter_guest_attributes_layout
    override val type: Int get() = si.peldero.common.R.id.recycler_view

    class ViewHolder(view: View) : FastAdapter.ViewHolder<GuestAttributesFilterItem>(view) {
        private val recyclerView: RecyclerView = view.findViewById(si.peldero.common.R.id.recycler_view)

        init {
            // Set once per holder in init rather than on every bind; auto-measure lets the nested
            // list size itself to its chips inside the outer row.
            recyclerView.layoutManager = FlowLayoutManager().apply {
                setAutoMeasureEnabled(true)
            }
        }

        override fun bindView(item: GuestAttributesFilterItem, payloads: List<Any>) {
            // A fresh adapter on each bind, so the chip states are read again from SpaceFilterUtil
            // for the item now being shown.
            recyclerView.adapter = GuestAttributesFilterAdapter(item.facilityId, item.model)
        }

        override fun unbindView(item: GuestAttributesFilterItem) {
        }
    }
}
