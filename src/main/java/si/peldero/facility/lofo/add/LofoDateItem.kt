/*
 * Holds an optional date for one form row, shows it formatted in the device's date locale, and
 * hands taps to a callback supplied by the owner. The item never picks a date itself. Whoever owns
 * the callback must set `date` and rebind the item. `date` is kept across recreation through a
 * Bundle under its own key.
 */
package si.peldero.facility.lofo.add

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.firebase.Timestamp
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.common.models.LofoInputType
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.util.formatDateTime
import si.peldero.facility.util.getDateLocale

class LofoDateItem(
    inputType: LofoInputType,
    var date: Timestamp? = null,
    private val onDateClicked: () -> Unit,
) : AbstractSortableItem<LofoDateItem.ViewHolder>() {
    override val type: Int = R.id.adapter_item_lofo_date
    override val layoutRes = R.layout.item_lofo_date

    /**
     * The row's position comes from where `inputType` is declared in its enum.
     */
    override val sortOrder: Int = inputType.ordinal
    override fun getViewHolder(v: View) = ViewHolder(v)
    override val savedInstanceStateKey: String = "add_lost_and_found_date_item"

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is written for a null date, and restore then reads back null, so an unset date
        // stays unset.
        date?.also { outState.putParcelable("date", it) }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        date = savedInstanceState.getParcelable("date")
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoDateItem>(view) {
        private val lofoDate: TextView = view.findViewById(R.id.lofo_date_text)

        override fun bindView(item: LofoDateItem, payloads: List<Any>) {
            val locale = itemView.context.getDateLocale()
            // A null date sets the text to null, which leaves the field blank.
            lofoDate.text = item.date?.formatDateTime(locale)
            lofoDate.setOnClickListener { item.onDateClicked() }
        }

        override fun unbindView(item: LofoDateItem) {}
    }
}
