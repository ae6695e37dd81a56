/*
 * Builds one child row of a consumption list for FastAdapter, in one of two modes picked by
 * isAddEditItem: an edit-button row or a name-and-quantity row. The same flag selects the view
 * type, the layout and the view holder, so the three stay matched. Both view holders look up the
 * parent SpaceConsumptionItem's sync flag, either to hide the edit row or to dim the details row
 * when the parent consumption is not available to edit.
 */
package si.peldero.facility.consumption.details.items

import android.view.View
import android.widget.TextView

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IExpandable
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.ISubItem
import com.mikepenz.fastadapter.expandable.items.ModelAbstractExpandableItem

import androidx.recyclerview.widget.RecyclerView

import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.SyncFlag
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R

class ConsumptionSubItem(id: Long, model: SpaceConsumption.Model? = null, private val isAddEditItem: Boolean = false) :
    ModelAbstractExpandableItem<SpaceConsumption.Model?, RecyclerView.ViewHolder>(
        model
    ) {


    init {
        // The caller-supplied id becomes the FastAdapter identifier, so each sub item needs its
        // own id within the adapter.
        identifier = id
    }

    /**
     * Each mode reports its own view type, so RecyclerView never hands a holder built for one
     * layout to an item of the other mode.
     */
    override val type: Int
        get() = if(isAddEditItem) R.id.edit_consumption_subitem_layout else R.id.fastadapter_consumption_subitem_id

    override val layoutRes: Int
        get() = if(isAddEditItem) R.layout.edit_consumption_subitem else R.layout.consumption_subitem

    /**
     * Follows the same flag as layoutRes, so the inflated view always has the ids that this holder
     * looks up.
     */
    override fun getViewHolder(v: View): RecyclerView.ViewHolder {
        return if(isAddEditItem) {
            AddEditSubItemViewHolder(v)
        } else {
            ConsumptionSubItemViewHolder(v)
        }
    }

    class AddEditSubItemViewHolder(view: View) : FastAdapter.ViewHolder<ConsumptionSubItem>(view) {

        private val layout = view.findViewById<View>(R.id.edit_consumption_subitem_layout)
        private val edit = view.findViewById<TextView>(R.id.edit_consumption_button)


        override fun bindView(
            item: ConsumptionSubItem,
            payloads: List<Any>
        ) {

            (item.parent as? SpaceConsumptionItem)?.model?.let {
                // This runs only when the parent is a SpaceConsumptionItem with a model. The edit
                // row is removed from the layout when the parent's sync flag forbids editing.
                if (!SyncFlag.isAvailableToEdit(it.syncFlag)) {
                    layout.visibility = View.GONE
                } else {
                    layout.visibility = View.VISIBLE
                    // The label text comes from TranslationUtil and is set again on every bind.
                    edit.text = TranslationUtil.getString(itemView.context, R.string.edit_consumption)
                }
            }
        }

        override fun unbindView(item: ConsumptionSubItem) {}
    }

    class ConsumptionSubItemViewHolder(view: View) : FastAdapter.ViewHolder<ConsumptionSubItem>(view) {

        private val itemName = view.findViewById<TextView>(R.id.subitem_name)
        private val itemQuantity = view.findViewById<TextView>(R.id.subitem_quantity)

        override fun bindView(item: ConsumptionSubItem, payloads: List<Any>) {

            (item.parent as? SpaceConsumptionItem)?.model?.let {
                // Both branches set alpha because holders are recycled, so a dimmed row would
                // otherwise stay dimmed when it is reused for an editable consumption.
                if (!SyncFlag.isAvailableToEdit(it.syncFlag)) {
                    itemName.alpha = 0.2f
                    itemQuantity.alpha = 0.2f
                } else {
                    itemName.alpha = 1f
                    itemQuantity.alpha = 1f
                }
            }

            // A null model, a null name or an empty name all show the translated unknown text.
            if(item.model?.name.isNullOrEmpty()) {
                itemName.text = TranslationUtil.getString(itemView.context, R.string.unknown)
            } else {
                itemName.text = item.model?.name
            }
            item.model?.let {
                // Quantity text is written only when a model exists, so with a null model the text
                // is left unchanged.
                itemQuantity.text = it.quantity.toString()
            }
        }

        override fun unbindView(item: ConsumptionSubItem) {
        }
    }


}
