/*
 * Binds a header item to card header views that are looked up once, when the holder is built. When
 * the holder is destroyed, it clears the icon and both texts.
 */
package si.peldero.facility.common.list.impl

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.showIf

class ListHeaderViewHolder(view: View): FlexListAdapter.ViewHolder<ListHeaderItem>(view) {

    private val icon: ImageView = view.findViewById(R.id.item_card_header_icon)
    private val title: TextView = view.findViewById(R.id.item_card_header_title)
    private val count: TextView = view.findViewById(R.id.item_card_header_count)
    private val divider: View = view.findViewById(R.id.item_card_header_divider)

    override fun onBind(position: Int, item: ListHeaderItem, payloads: List<Any>) {
        // The lambda returns true only when iconResId is not null, and showIf receives that
        // result. The image resource is set only in that case.
        icon.showIf { item.iconResId?.also { icon.setImageResource(it) } != null }
        title.text = item.titleText
        count.text = item.countText
        divider.showIf { item.showDivider }
    }

    override fun onDestroy() {
        icon.setImageDrawable(null)
        title.text = null
        count.text = null
    }
}
