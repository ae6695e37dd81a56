/*
 * Builds a data-free row in the space details list. Binding only attaches a click handler that
 * calls the listener's spaceSOPClicked.
 */
package si.peldero.facility.spaces.details

import android.view.View
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import si.peldero.facility.R

class SpaceSopItem(
    val spaceDetailsItemsClickListener: SpaceDetailsItemsClickListener
) : AbstractItem<SpaceSopItem.ViewHolder>() {
    /**
     * This value must differ from the other item types in the same adapter, because FastAdapter
     * uses it to choose the layout.
     */
    override val type: Int
        get() = 2131363328
    override val layoutRes: Int
        get() = R.layout.space_sop_item_layout

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }


    class ViewHolder(view: View) : FastAdapter.ViewHolder<SpaceSopItem>(view) {

        override fun bindView(item: SpaceSopItem, payloads: List<Any>) {
            // The whole row is the tap target, and the handler is reattached on each bind.
            itemView.setOnClickListener {
                item.spaceDetailsItemsClickListener.spaceSOPClicked()
            }
        }

        override fun unbindView(item: SpaceSopItem) {
        }
    }
}
