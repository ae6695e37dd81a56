/*
 * Shows the summary row. onBind writes the item's title, quantity text and sum text into three
 * text views looked up once at construction. onDestroy sets all three back to null, so a recycled
 * view shows no leftover totals.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

class AssignmentDetailedConsumptionTotalViewHolder(view: View) : FlexListAdapter.ViewHolder<AssignmentDetailedConsumptionTotalItem>(view) {

    private val titleView = view.findViewById<TextView>(R.id.assignment_detailed_consumption_total_title)
    private val quantityView = view.findViewById<TextView>(R.id.assignment_detailed_consumption_total_quantity)
    private val sumView = view.findViewById<TextView>(R.id.assignment_detailed_consumption_total_value)

    override fun onBind(position: Int, item: AssignmentDetailedConsumptionTotalItem, payloads: List<Any>) {
        titleView.text = item.titleText
        quantityView.text = item.quantityText
        sumView.text = item.sumText
    }

    override fun onDestroy() {
        titleView.text = null
        quantityView.text = null
        sumView.text = null
    }
}
