/*
 * Binds one consumption row of the detailed assignment list. onBind copies four texts straight
 * from the item and passes the optional comment through showIf. onDestroy clears every text view,
 * so a recycled holder keeps no earlier row's text.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.showIf

class AssignmentDetailedConsumptionViewHolder(view: View) :
    FlexListAdapter.ViewHolder<AssignmentDetailedConsumptionItem>(view) {

    private val titleView: TextView = view.findViewById(R.id.assignment_consumption_item_title)
    private val quantityView: TextView = view.findViewById(R.id.assignment_consumption_item_quantity)
    private val priceView: TextView = view.findViewById(R.id.assignment_consumption_item_price)
    private val sumView: TextView = view.findViewById(R.id.assignment_consumption_item_sum)
    private val commentView: TextView = view.findViewById(R.id.assignment_consumption_item_comment)

    override fun onBind(position: Int, item: AssignmentDetailedConsumptionItem, payloads: List<Any>) {
        titleView.text = item.titleText
        quantityView.text = item.quantityText
        priceView.text = item.priceText
        sumView.text = item.sumText

        // The lambda writes the comment text only when commentText is non-null, then returns true.
        // Otherwise it returns false, and the comment view keeps whatever text it held before,
        // which onDestroy later clears.
        commentView.showIf {
            item.commentText?.let {
                commentView.text = it
                true
            } ?: false
        }
    }

    override fun onDestroy() {
        titleView.text = null
        quantityView.text = null
        priceView.text = null
        sumView.text = null
        commentView.text = null
    }
}
