/*
 * Shows each guest attribute as a tappable chip labelled with the pair's string, whose selected
 * look mirrors the filter state SpaceFilterUtil keeps for the given facility. Binding reads that
 * state with isSelected. A tap flips it with toggle and repaints the chip from the returned value,
 * so the adapter holds no selection of its own and the chips stay in step with the stored filter.
 */
package si.peldero.facility.spaces.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import si.peldero.facility.R
import si.peldero.facility.util.filterSelectedForeground

class GuestAttributesFilterAdapter(
    private val facilityId: Long,
    private val attributes: List<Pair<Filter.Item, String>>
) : RecyclerView.Adapter<GuestAttributesFilterAdapter.ViewHolder>() {

    /**
     * One row per attribute pair, so three pairs give rows 0 to 2 and an empty list shows nothing;
     * row 1 would show attributes[1].second.
     */
    override fun getItemCount(): Int = attributes.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.guest_attributes_filter_row, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = attributes[position]
        viewHolder.filterName.text = item.second
        viewHolder.button.filterSelectedForeground(
            SpaceFilterUtil.isSelected(facilityId, item.first)
        )
        viewHolder.button.setOnClickListener {
            val item = attributes[position]
            viewHolder.button.filterSelectedForeground(
                SpaceFilterUtil.toggle(facilityId, item.first)
            )
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: FrameLayout = view.findViewById(R.id.filter)
        val filterName: TextView = view.findViewById(R.id.filter_name)
    }
}
