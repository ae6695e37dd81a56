/*
 * Binds a SectorDataItem to a sector header row: a title, four count texts, an arrow, and a click
 * handler that forwards to the item's listener. onBind applies the expanded look at once, with the
 * arrow at 180 degrees when expanded and 0 when not. onExpand and onCollapse animate the arrow to
 * those same angles. onDestroy clears the texts and the click handler.
 */
package si.peldero.facility.spaces.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat

import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractParentViewHolder

class SectorViewHolder(
    view: View
) : AbstractParentViewHolder<SectorDataItem>(view) {

    private val sectorTitle: TextView = view.findViewById(R.id.item_sector_title)
    private val sectorDepartureCount: TextView = view.findViewById(R.id.item_sector_departure_count)
    private val sectorEmptyCount: TextView = view.findViewById(R.id.item_sector_empty_count)
    private val sectorStayOverCount: TextView = view.findViewById(R.id.item_sector_stay_over_count)
    private val sectorOutOfOrderCount: TextView = view.findViewById(R.id.item_sector_out_of_order_count)
    private val arrow: ImageView = view.findViewById(R.id.item_sector_arrow)

    override fun onBind(position: Int, item: SectorDataItem, payloads: List<Any>) {
        // The activated state lets state-based drawables and colours show whether the sector is
        // expanded.
        sectorTitle.isActivated = item.isExpanded
        sectorTitle.text = item.sectorText
        sectorDepartureCount.isActivated = item.isExpanded
        sectorDepartureCount.text = item.departureCountText
        sectorEmptyCount.isActivated = item.isExpanded
        sectorEmptyCount.text = item.emptyCountText
        sectorStayOverCount.isActivated = item.isExpanded
        sectorStayOverCount.text = item.stayOverCountText
        sectorOutOfOrderCount.isActivated = item.isExpanded
        sectorOutOfOrderCount.text = item.outOfOrderCountText

        arrow.clearAnimation()
        arrow.isActivated = item.isExpanded
        // The angle set here matches the end angle of toggle, so a row bound again shows the final
        // state without animating.
        arrow.rotation = if (item.isExpanded) 180f else 0f

        // Toggle click listener
        itemView.isActivated = item.isExpanded
        // The listener is reset on each bind and captures the current item, so a reused holder
        // reports the item it was last bound to.
        itemView.setOnClickListener { item.invokeClickListener(this) }
    }

    override fun onExpand() {
        toggle(true)
    }

    override fun onCollapse() {
        toggle(false)
    }

    override fun onDestroy() {
        sectorTitle.text = null
        sectorDepartureCount.text = null
        sectorEmptyCount.text = null
        sectorOutOfOrderCount.text = null
        sectorStayOverCount.text = null
        // Removing the listener drops the lambda's reference to the last bound item.
        itemView.setOnClickListener(null)
    }

    private fun toggle(expanded: Boolean) {
        val targetRotation = if (expanded) 180f else 0f
        // Animates from the arrow's current rotation to the target angle.
        ViewCompat.animate(arrow).rotation(targetRotation).start()
    }
}
