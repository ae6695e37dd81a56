/*
 * Describes a list row with a title and the names of the chosen storage spaces, held in the
 * mutable spaceWrappers list. That list goes into the saved-state bundle as a parcelable array and
 * comes back into the same instance. Binding only reads from it.
 */
package si.peldero.facility.lofo.add

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.common.models.LofoInputType
import si.peldero.common.models.SpaceWrapper
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem

class LofoStorageItem(
    inputType: LofoInputType,
    val spaceWrappers: MutableList<SpaceWrapper> = mutableListOf(),
    val title: String,
) : AbstractSortableItem<LofoStorageItem.ViewHolder>() {
    override val sortOrder: Int = inputType.ordinal

    override val layoutRes: Int
        get() = R.layout.item_lofo_storage

    override val type: Int
        get() = R.id.item_type_lofo_storage

    override val savedInstanceStateKey: String = "add_lost_and_found_storage_item"

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The copy into an ArrayList gives the concrete list type that the bundle method expects.
        outState.putParcelableArrayList("spaces", ArrayList(spaceWrappers))
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The list is emptied before restoring so old entries are not kept alongside the restored
        // ones; a missing spaces entry leaves it empty.
        spaceWrappers.clear()
        savedInstanceState.getParcelableArrayList<SpaceWrapper>("spaces")
            ?.also { spaces ->
                spaceWrappers.addAll(spaces)
            }
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoStorageItem>(view) {
        private val roomsListText: TextView = view.findViewById(R.id.rooms_list_text)
        private val title: TextView = view.findViewById(R.id.item_title)

        override fun bindView(item: LofoStorageItem, payloads: List<Any>) {
            // Joined with ", " by default, so spaces X and Y read "X, Y"; no spaces yields an
            // empty text.
            roomsListText.text = item.spaceWrappers.joinToString { it.name }
            title.text = item.title
        }

        override fun unbindView(item: LofoStorageItem) {
        }
    }
}
