/*
 * Shows a filterable list of consumption entries that all belong to one addon type, each row
 * giving the entry's name, its quantity and the addon type's icon. consumptionsAddons is the full
 * source and filteredList is what the rows read. The filter matches a case-insensitive substring
 * of the name, swaps in the result, reports the count through onFilterFinish and redraws every
 * row. Reassigning consumptionsAddons alone does not change what is shown until the filter runs
 * again.
 */
package si.peldero.facility.overviewconsumption

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.common.AddonType
import si.peldero.facility.R

class ConsumptionListByAddonAdapter(var consumptionsAddons : List<SpaceConsumption.Model>,
                                   private val addonType : AddonType,
                                   val onFilterFinish : (filterCount: Int) -> Unit) :
    RecyclerView.Adapter<ConsumptionListByAddonAdapter.ViewHolder>(), Filterable {

    /**
     * Starts as a copy of the whole source, so every entry is visible before any filtering.
     */
    var filteredList : List<SpaceConsumption.Model> = consumptionsAddons.toList()

    override fun getFilter(): Filter {
        return object : Filter(){

            override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
                // The cast holds because performFiltering always stores a List of models in
                // values.
                filteredList = filterResults.values as List<SpaceConsumption.Model>
                onFilterFinish(filterResults.count)
                notifyDataSetChanged()
            }

            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filteredList : List<SpaceConsumption.Model> =
                    if (constraint.isEmpty()) {
                        // An empty constraint returns the source list itself, which shows every
                        // entry again.
                        consumptionsAddons
                    } else {
                        // The constraint is lowercased once here, and names are lowercased per
                        // item, so "Wa" matches "water".
                        getFilteredResults(constraint.toString().toLowerCase(Locale.getDefault()))
                    }

                return FilterResults().apply {
                    values = filteredList
                    count = filteredList.size
                }
            }

        }
    }

    /**
     * Returns the matches in source order; no match yields an empty list and a count of 0.
     */
    private fun getFilteredResults(constraint: String): List<SpaceConsumption.Model>{

        val list = mutableListOf<SpaceConsumption.Model>()

        consumptionsAddons.forEach{

            if (it.name.toLowerCase(Locale.getDefault()).contains(constraint)){
                list.add(it)
            }

        }

        return list
    }

    override fun getItemCount() = filteredList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.consumption_overview_addon_layout, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val addon = filteredList[position]

        val addonTitle = addon.name
        holder.consumptionItemName.text = addonTitle

        val consumptionItemCount = addon.quantity
        holder.consumptionCount.text = consumptionItemCount.toString()

        // Every row gets the same icon from addonType, whatever the entry is.
        holder.consumptionImage.setImageResource(addonType.iconResId)

    }

    class ViewHolder(view : View) : RecyclerView.ViewHolder(view){
        internal val consumptionItemName : TextView = view.findViewById(R.id.consumption_item_name)
        internal val consumptionCount : TextView = view.findViewById(R.id.consumption_item_quantity)
        internal val consumptionImage : ImageView = view.findViewById(R.id.consumption_item_image)
    }
}
