/*
 * Shows a plain heading row in the filter list. The heading string is the item's model, and a flag
 * decides whether the divider above it is visible.
 */
package si.peldero.facility.spaces.filter

import android.view.View
import android.widget.TextView

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem

import si.peldero.facility.R
import si.peldero.facility.util.showIf

/**
 * Group heading of the filter list. Every heading but the first has a divider above it.
 */
class FilterTitleItem(title: String, private val showDivider: Boolean) :
    ModelAbstractItem<String, FilterTitleItem.ViewHolder>(title) {

    override fun getViewHolder(v: View) = ViewHolder(v)
    override val layoutRes: Int get() = R.layout.spaces_filter_title_item
    override val type: Int get() = R.id.spaces_filter_title

    class ViewHolder(view: View) : FastAdapter.ViewHolder<FilterTitleItem>(view) {
        private val divider: View = view.findViewById(R.id.spaces_filter_title_divider)
        private val title: TextView = view.findViewById(R.id.spaces_filter_title_text)

        override fun bindView(item: FilterTitleItem, payloads: List<Any>) {
            // This is set from the flag on every bind, because a recycled holder may come from a
            // row that showed the divider.
            divider.showIf { item.showDivider }
            title.text = item.model
        }

        override fun unbindView(item: FilterTitleItem) {
        }
    }
}
