/*
 * A sortable adapter row that shows the selected lofo category, or an empty placeholder when none
 * is set. Its sort position is the ordinal of the LofoInputType it is built with. The selection is
 * saved and restored in a Bundle under the key "category".
 */
package si.peldero.facility.lofo.add

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.mikepenz.fastadapter.FastAdapter

import si.peldero.common.models.LofoInputType
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.common.list.saved_state.SelectedStateHandler

class LofoCategoryItem(inputType: LofoInputType, var category: SelectedStateHandler.SavedState? = null) : AbstractSortableItem<LofoCategoryItem.ViewHolder>() {

    /**
     * Uses the enum's declaration order, so the first LofoInputType constant sorts as 0.
     */
    override val sortOrder: Int = inputType.ordinal

    override val savedInstanceStateKey: String = "add_lost_and_found_category_item"

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("category", category)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        category = savedInstanceState.getParcelable("category")
    }

    override fun getViewHolder(v: View) = ViewHolder(v)

    override val layoutRes: Int
        get() = R.layout.item_lofo_category

    override val type: Int
        get() = R.id.adapter_item_lofo_category

    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoCategoryItem>(view) {
        private val codeText: TextView = view.findViewById(R.id.assignment_code)
        private val closeBtn: View = view.findViewById(R.id.icon_close)
        private val codeContainer: View = view.findViewById(R.id.container_code)

        override fun bindView(item: LofoCategoryItem, payloads: List<Any>) {
            // INVISIBLE rather than GONE keeps the row taking layout space while no category is
            // chosen.
            codeContainer.visibility = if (item.category == null) View.INVISIBLE else View.VISIBLE
            codeText.text = item.category?.title
            // The close icon is always hidden, so this row offers no way to clear the category.
            closeBtn.visibility = View.GONE
        }

        /**
         * Nothing to release, since bindView sets every view it touches on each bind.
         */
        override fun unbindView(item: LofoCategoryItem) {
        }
    }
}
