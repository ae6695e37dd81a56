/*
 * Lists the consumptions of one space as rows of item name and quantity, binding directly from the
 * given list. A divider is shown under every row except the last, so separators appear only
 * between rows: with three items, rows 0 and 1 show it and row 2 hides it. The ViewHolder looks up
 * its three views once when created.
 */
package si.peldero.facility.overviewconsumption

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import si.peldero.common.models.SpaceConsumption
import si.peldero.facility.R

class ConsumptionOverviewSpaceAddonItemAdapter(private val addonItems : List<SpaceConsumption.Model>) : RecyclerView.Adapter<ConsumptionOverviewSpaceAddonItemAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return addonItems.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.consumption_overview_space_addon_item_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        viewHolder.addonName.text = addonItems[i].name
        // The quantity is shown as a plain integer string with no formatting.
        viewHolder.addonQuantity.text = addonItems[i].quantity.toString()

        viewHolder.addonDivider.visibility =
            if (i == itemCount - 1) View.GONE else View.VISIBLE
    }

    class ViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        val addonName: TextView = view.findViewById(R.id.addon_name)
        val addonQuantity: TextView = view.findViewById(R.id.addon_quantity)

        val addonDivider: View = view.findViewById(R.id.addon_divider)
    }
}
