/*
 * Lists spaces, each row holding a nested list of that space's consumptions. The rows read
 * filteredListOfSpaces, which always comes out of sortList, both at construction and after each
 * filter run. The filter keeps a space when its title or any of its consumption names contains the
 * lowercased constraint. languageId picks the title used for display, matching and sorting alike.
 * After filtering, onFilterFinish gets the count and every row is redrawn.
 */
package si.peldero.facility.overviewconsumption

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.common.AddonType
import si.peldero.facility.R

class ConsumptionListBySpaceAdapter(var consumptionsMap : Map<Space, List<SpaceConsumption.Model>>,
                                    addonType: AddonType,
                                    val languageId : String,
                                    val onFilterFinish : (filterCount: Int) -> Unit)
    : RecyclerView.Adapter<ConsumptionListBySpaceAdapter.ViewHolder>(), Filterable {

    /**
     * Starts with every key of the map, in the same order a cleared filter gives.
     */
    var filteredListOfSpaces = sortList(consumptionsMap.keys.toList())

    override fun getItemCount() = filteredListOfSpaces.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.consumption_overview_space_layout, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val space = filteredListOfSpaces[position]

        // Each bind builds a new layout manager and nested adapter, so a recycled row never keeps
        // another space's entries.
        holder.recyclerView.layoutManager = LinearLayoutManager(holder.itemView.context)
        // A space with no entry in the map shows an empty nested list.
        holder.recyclerView.adapter = ConsumptionOverviewSpaceAddonItemAdapter(consumptionsMap[space] ?: listOf())
        holder.spaceName.text = space.getTitle(languageId)

    }

    override fun getFilter(): Filter {
        return object : Filter(){

            // Invoked in the UI thread to publish the filtering results in the user interface.
            override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {

                filteredListOfSpaces = filterResults.values as List<Space>

                onFilterFinish(filterResults.count)

                notifyDataSetChanged()
            }

            // Invoked in a worker thread to filter the data according to the constraint.
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val list =
                    if (constraint.isEmpty()) consumptionsMap.keys.toList() else getFilteredResults(constraint.toString().toLowerCase())


                // Results are sorted even for an empty constraint, so clearing the filter restores
                // the initial order.
                val filteredList = sortList(list)

                return FilterResults().apply {
                    values = filteredList
                    count = filteredList.size
                }

            }

        }
    }

    // A space matches by its own title or by the name of any of its consumptions.
    private fun getFilteredResults(constraint: String): List<Space>{

        val list = mutableListOf<Space>()

        consumptionsMap.forEach{
            if (it.key.getTitle(languageId).toLowerCase().contains(constraint)) {
                list.add(it.key)
                // Moves on to the next space, so a space matched by its title is not added a
                // second time through its consumptions.
                return@forEach
            }
            val filter = it.value.filter { consumption ->  consumption.name.toLowerCase().contains(constraint)}
            if (filter.isNotEmpty()) list.add(it.key)
        }

        return list
    }

    // Spaces with numeric titles come first, sorted by number, then the rest sorted by title.
    private fun sortList(list: List<Space>) : List<Space>{

        val sortedList = mutableListOf<Space>()

        val listOfNumericalSpaceTitle = mutableListOf<Space>()
        val listOfStringSpaceTitle = mutableListOf<Space>()

        list.forEach {
            // Only titles that parse as a whole Long count as numeric: "12" is numeric, while
            // "12A", "" and numbers beyond the Long range go to the text group.
            if (it.getTitle(languageId).toLongOrNull() != null) listOfNumericalSpaceTitle.add(it) else listOfStringSpaceTitle.add(it)
        }

        if (listOfNumericalSpaceTitle.size > 1) {
            listOfNumericalSpaceTitle.sortBy {
                // Numeric order differs from text order: titles "10", "2" and "1" become 1, 2, 10
                // rather than "1", "10", "2".
                it.getTitle(languageId).toLong()
            }
        }

        if (listOfStringSpaceTitle.size > 1){
            listOfStringSpaceTitle.sortBy {
                // Text order compares character codes, so it is case-sensitive: "Zoo" sorts before
                // "apple".
                it.getTitle(languageId)
            }
        }

        sortedList.apply {
            addAll(listOfNumericalSpaceTitle)
            addAll(listOfStringSpaceTitle)
        }

        return sortedList
    }

    class ViewHolder(view : View) : RecyclerView.ViewHolder(view){
        val recyclerView : RecyclerView = view.findViewById(R.id.recyclerView)
        val spaceName : TextView = view.findViewById(R.id.space_name)
    }
}
