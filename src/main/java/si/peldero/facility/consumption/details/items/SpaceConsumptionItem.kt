/*
 * Builds the top-level row for one SpaceConsumption, whose expandable children are
 * ConsumptionSubItem rows. On bind, the row sums the sub items into a price or a quantity, formats
 * the creation time with timeLocale and shows the icon of the given addonType. The expand
 * indicator and divider are set in two places: animateOnClick animates them on a click, and
 * bindView sets the same state directly when a row is bound. The sync flag dims the whole row when
 * the consumption cannot be edited.
 */
package si.peldero.facility.consumption.details.items

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.expandable.items.ModelAbstractExpandableItem

import java.util.Locale

import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.SyncFlag
import si.peldero.common.models.common.AddonType
import si.peldero.facility.R
import si.peldero.facility.util.formatTimeShort
import si.peldero.facility.util.showIf
import si.peldero.facility.util.toCurrency

class SpaceConsumptionItem(consumption: SpaceConsumption,
                            private val currencyLocale: Locale, private val timeLocale: Locale, private val addonType: AddonType) :
    ModelAbstractExpandableItem<SpaceConsumption, SpaceConsumptionItem.ViewHolder>(consumption) {

    init {
        // The consumption's documentId serves as the adapter identifier for this row.
        identifier = consumption.documentId
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    /**
     * Reads isExpanded when called. The indicator turns to 180 degrees when expanded or 0 when
     * collapsed, after a 100 ms delay, and the divider depends on the row not being expanded.
     */
    fun animateOnClick(v: View) {
        ViewCompat.animate(v.findViewById<View>(R.id.expendable_indicator))
            .rotation(
                if(isExpanded) 180f else 0f)
            .setStartDelay(100L)
            .start()

        val expand = v.findViewById<View>(R.id.addon_divider)
        expand.showIf { !isExpanded }
    }

    override val layoutRes: Int
        get() = R.layout.consumption_item

    override val type: Int
        get() = R.id.fastadapter_consumption_item_id

    class ViewHolder(view: View) : FastAdapter.ViewHolder<SpaceConsumptionItem>(view) {

        private val consumptionTime: TextView = view.findViewById(R.id.consumption_item_time)
        private val consumptionPrice: TextView = view.findViewById(R.id.consumption_item_total)
        private val consumptionItemImage: ImageView = view.findViewById(R.id.consumption_item_image)
        private val indicator: View = view.findViewById(R.id.expendable_indicator)
        private val divider: View = view.findViewById(R.id.addon_divider)

        override fun bindView(item: SpaceConsumptionItem, payloads: List<Any>) {
            // Sets without animation the same end state that animateOnClick produces, so recycled
            // or rebound rows match their expansion state.
            if(item.isExpanded) {
                indicator.rotation = 180f
                divider.visibility = View.GONE
            } else {
                indicator.rotation = 0f
                divider.visibility = View.VISIBLE
            }

            // Sets alpha in both branches so that reused holders reset to full opacity.
            if (!SyncFlag.isAvailableToEdit(item.model.syncFlag)) {
                consumptionPrice.alpha = 0.2f
                consumptionItemImage.alpha = 0.2f
                consumptionTime.alpha = 0.2f
                indicator.alpha = 0.2f
            } else {
                consumptionPrice.alpha = 1f
                consumptionItemImage.alpha = 1f
                consumptionTime.alpha = 1f
                indicator.alpha = 1f
            }

            // Total price of all sub items; the total quantity is shown when there is no price
            var quantity = 0
            var price = 0.0
            // Only ConsumptionSubItem children count, and a null model adds 0. For example, sub
            // items (price 2.5, quantity 2) and (price 1.0, quantity 3) give price 8.0 and
            // quantity 5.
            for (i in item.subItems) {
                if (i is ConsumptionSubItem) {
                    price += (i.model?.price ?: 0.0) * (i.model?.quantity?.toDouble() ?: 0.0)
                    quantity += (i.model?.quantity?.toInt() ?: 0)
                }
            }

            // A positive total is shown as currency in currencyLocale. When every price is zero or
            // missing, the total quantity is shown instead, for example "5".
            consumptionPrice.text = if (price > 0) price.toCurrency(item.currencyLocale) else quantity.toString()
            consumptionTime.text = item.model.created.formatTimeShort(item.timeLocale)
            consumptionItemImage.setImageResource(item.addonType.iconResId)
        }

        override fun unbindView(item: SpaceConsumptionItem) {}
    }

    companion object {

    }

}
