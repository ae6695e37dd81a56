/*
 * Binds one AddonDataItem to a list row that has two faces. The info face shows the icon, title
 * and count. The quantity picker has buttons for 0 to 4 plus a custom-amount button.
 * areNumbersShown picks which face is visible. Every button reports a chosen quantity back through
 * the item's own onClickListener, using -1 for the custom amount. maxQuantity decides which of the
 * 2, 3, 4 and custom buttons are enabled, and onDestroy drops all listeners set during binding.
 */
package si.peldero.facility.consumption.addedit

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.setImageTint

class AddonViewHolder(view: View) :
    FlexListAdapter.ViewHolder<AddonDataItem>(view) {

    private val consumptionItemName: TextView = view.findViewById(R.id.consumption_item_name)
    private val consumptionCount: TextView = view.findViewById(R.id.consumption_item_quantity)
    private val consumptionInfoLayout: ConstraintLayout =
        view.findViewById(R.id.consumption_item_group)
    private val consumptionImage: ImageView = view.findViewById(R.id.consumption_item_image)
    private val consumptionSelectQuantityLayout: ConstraintLayout =
        view.findViewById(R.id.select_number_layout)
    private val consumptionItemNameSecond: TextView =
        view.findViewById(R.id.consumption_item_name_second)
    private val zero: TextView = view.findViewById(R.id.consumption_zero)
    private val one: TextView = view.findViewById(R.id.consumption_one)
    private val two: TextView = view.findViewById(R.id.consumption_two)
    private val three: TextView = view.findViewById(R.id.consumption_three)
    private val four: TextView = view.findViewById(R.id.consumption_four)
    private val customAmountHolder: View = view.findViewById(R.id.consumption_more_holder)
    private val customAmount: ImageView = view.findViewById(R.id.consumption_more)

    /**
     * Runs on every bind, so each listener and color is set afresh here; otherwise a view would
     * keep whatever state an earlier bind of the same holder left on it.
     */
    override fun onBind(position: Int, item: AddonDataItem, payloads: List<Any>) {
        val context = itemView.context

        // Tapping the row itself reports quantity 0, the same value the zero button sends.
        itemView.setOnClickListener { onItemClicked(item, 0) }
        consumptionItemName.text = item.titleText
        consumptionCount.text = item.quantity.toString()
        consumptionItemNameSecond.text = item.titleText

        // INVISIBLE rather than GONE keeps both faces laid out while only one shows. The
        // selectable background applies only while the info face is visible.
        if (!item.areNumbersShown) {
            itemView.setBackgroundResource(item.selectableBgResId)
            consumptionInfoLayout.visibility = View.VISIBLE
            consumptionSelectQuantityLayout.visibility = View.INVISIBLE
        } else {
            itemView.background = null
            consumptionInfoLayout.visibility = View.INVISIBLE
            consumptionSelectQuantityLayout.visibility = View.VISIBLE
        }
        consumptionImage.setImageResource(item.iconResId)

        // Enabled buttons use the dark blue color and disabled ones the dark gray; disabled
        // buttons also lose their listener, so tapping them does nothing.
        val activeColor = ContextCompat.getColor(context, R.color.blue_dark)
        val inactiveColor = ContextCompat.getColor(context, R.color.gray_dark)

        // A small maximum disables the quantity buttons above it
        when (item.maxQuantity) {
            in 1..4 -> {
                // For maxQuantity 2, the custom amount, four and three get null listeners and
                // gray, while two stays active and reports 2. Zero and one are set further down in
                // either case.
                if (item.maxQuantity < 5) {
                    customAmountHolder.setOnClickListener(null)
                    customAmount.setImageTint(inactiveColor)
                } else {
                    customAmountHolder.setOnClickListener { onItemClicked(item, -1) }
                    customAmount.setImageTint(activeColor)
                }
                if (item.maxQuantity < 4) {
                    four.setOnClickListener(null)
                    four.setTextColor(inactiveColor)
                } else {
                    four.setOnClickListener { onItemClicked(item, 4) }
                    four.setTextColor(activeColor)
                }
                if (item.maxQuantity < 3) {
                    three.setOnClickListener(null)
                    three.setTextColor(inactiveColor)
                } else {
                    three.setOnClickListener { onItemClicked(item, 3) }
                    three.setTextColor(activeColor)
                }
                if (item.maxQuantity < 2) {
                    two.setOnClickListener(null)
                    two.setTextColor(inactiveColor)
                } else {
                    two.setOnClickListener { onItemClicked(item, 2) }
                    two.setTextColor(activeColor)
                }
            }
            else -> {
                // Any maximum outside 1..4 lands here, including 5 and above as well as 0 or
                // negative values. It enables every button, and the custom holder reports -1.
                two.setOnClickListener { onItemClicked(item, 2) }
                three.setOnClickListener { onItemClicked(item, 3) }
                four.setOnClickListener { onItemClicked(item, 4) }
                customAmountHolder.setOnClickListener { onItemClicked(item, -1) }
                four.setTextColor(activeColor)
                three.setTextColor(activeColor)
                two.setTextColor(activeColor)
                customAmount.setImageTint(activeColor)
            }
        }

        // Zero and one are enabled whatever maxQuantity is, so they need no check.
        zero.setOnClickListener { onItemClicked(item, 0) }
        one.setOnClickListener { onItemClicked(item, 1) }
    }

    /**
     * Clears every listener that onBind can set, so none of the lambdas capturing the item stay
     * attached to the views.
     */
    override fun onDestroy() {
        itemView.setOnClickListener(null)
        zero.setOnClickListener(null)
        one.setOnClickListener(null)
        two.setOnClickListener(null)
        three.setOnClickListener(null)
        four.setOnClickListener(null)
        customAmountHolder.setOnClickListener(null)
    }

    /**
     * The listener runs with the item as its receiver and the quantity as its argument; when the
     * item has no listener, the click does nothing.
     */
    private fun onItemClicked(item: AddonDataItem, quantity: Int) {
        item.onClickListener?.invoke(item, quantity)
    }
}
