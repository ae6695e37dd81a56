/*
 * Shows a group heading item's title and copies the item's selected flag onto the text view, so
 * selected styling can apply. The text is cleared when the holder is destroyed.
 */
package si.peldero.facility.common.list.selectable.impl.space

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

open class SpaceGroupViewHolder(view: View) : FlexListAdapter.ViewHolder<SpaceGroupNameDataItem>(view) {

    private val title: TextView = view.findViewById(R.id.space_group_title)

    override fun onBind(pos: Int, item: SpaceGroupNameDataItem, payloads: List<Any>) {
        title.text = item.title
        title.isSelected = item.isSelected
    }

    override fun onDestroy() {
        title.text = null
    }
}
