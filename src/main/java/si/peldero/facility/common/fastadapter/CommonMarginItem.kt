/*
 * A sortable FastAdapter row that only adds vertical space: when bound, its view holder sets the
 * row's minimum height to the item's height. The item holds no state of its own, so both
 * saved-state callbacks do nothing, and its type id tells FastAdapter which layout to inflate.
 */
package si.peldero.facility.common.fastadapter

import android.os.Bundle
import android.view.View

import com.mikepenz.fastadapter.FastAdapter

import si.peldero.facility.R

class CommonMarginItem(val height: Int, override val sortOrder: Int) :  AbstractSortableItem<CommonMarginItem.ViewHolder>() {
    override val savedInstanceStateKey: String?
        get() = "common_margin_item"

    override fun onSaveInstanceState(outState: Bundle) {
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    }

    override val layoutRes: Int
        get() = R.layout.common_margin_item

    override val type: Int
        get() = R.id.margin_item

    override fun getViewHolder(v: View): CommonMarginItem.ViewHolder {
        return CommonMarginItem.ViewHolder(v)
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<CommonMarginItem>(view) {
        /**
         * binds the data of this item onto the viewHolder
         *
         * @param item the item of this adapter
         */
        override fun bindView(item: CommonMarginItem, payloads: List<Any>) {
           // The height goes to View.setMinimumHeight, so it is in pixels, and the row can still
           // grow taller if the layout's content needs more room.
           itemView.minimumHeight = item.height
        }

        override fun unbindView(item: CommonMarginItem) {

        }
    }
}
