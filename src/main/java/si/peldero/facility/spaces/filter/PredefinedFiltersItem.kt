/*
 * Renders a row of three preset filter tiles for one facility, using the facility id as the item's
 * model. On bind each tile takes its look from SpaceFilterUtil.isSelected and gets rounded
 * corners. Each tile then receives a click listener that flips its preset with toggle and repaints
 * the tile from the returned value. The selection therefore lives in SpaceFilterUtil rather than
 * in the views.
 */
package si.peldero.facility.spaces.filter

import android.view.View
import android.widget.FrameLayout

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem

import si.peldero.facility.R
import si.peldero.facility.util.filterSelectedForeground
import si.peldero.facility.util.outlineRoundRect

class PredefinedFiltersItem(facilityId: Long) :
    ModelAbstractItem<Long, PredefinedFiltersItem.ViewHolder>(facilityId) {

    override fun getViewHolder(v: View) = ViewHolder(v)
    override val layoutRes: Int get() = R.layout.predefined_filters_item
    /**
     * FastAdapter uses this id as the view type, so rows returning the same id can be given each
     * other's holders.
     */
    override val type: Int get() = R.id.predefined_filters

    class ViewHolder(view: View) : FastAdapter.ViewHolder<PredefinedFiltersItem>(view) {
        private val walkIn: FrameLayout = view.findViewById(R.id.dirty_filter)
        private val allArrivals: FrameLayout = view.findViewById(R.id.inspected_filter)
        private val roomsWithRepairs: FrameLayout = view.findViewById(R.id.clean_filter)

        override fun bindView(item: PredefinedFiltersItem, payloads: List<Any>) {
            allArrivals.filterSelectedForeground(
                SpaceFilterUtil.isSelected(item.model, Filter.SpacePredefined.ALL_ARRIVALS)
            )
            walkIn.filterSelectedForeground(
                SpaceFilterUtil.isSelected(item.model, Filter.SpacePredefined.WALK_IN)
            )
            roomsWithRepairs.filterSelectedForeground(
                SpaceFilterUtil.isSelected(item.model, Filter.SpacePredefined.ROOMS_WITH_REPAIR)
            )

            // The dimension is resolved to pixels, and one radius is shared by all three tiles.
            val radius = itemView.context.resources.getDimension(R.dimen.card_corner_radius)
            allArrivals.outlineRoundRect(radius)
            walkIn.outlineRoundRect(radius)
            roomsWithRepairs.outlineRoundRect(radius)

            // Listeners are set again on every bind and replace those left from the holder's
            // previous item, because unbindView clears nothing.
            allArrivals.setOnClickListener {
                allArrivals.filterSelectedForeground(
                    SpaceFilterUtil.toggle(item.model, Filter.SpacePredefined.ALL_ARRIVALS)
                )
            }

            walkIn.setOnClickListener {
                walkIn.filterSelectedForeground(
                    SpaceFilterUtil.toggle(item.model, Filter.SpacePredefined.WALK_IN)
                )
            }

            roomsWithRepairs.setOnClickListener {
                roomsWithRepairs.filterSelectedForeground(
                    SpaceFilterUtil.toggle(item.model, Filter.SpacePredefined.ROOMS_WITH_REPAIR)
                )
            }
        }

        override fun unbindView(item: PredefinedFiltersItem) {
        }
    }
}
