/*
 * Renders five cleanness-status filter tiles for one facility, whose id is the item's model, and
 * keeps each tile's look in step with the selection SpaceFilterUtil holds. Binding first paints
 * every tile from isSelected, then rounds their outlines, then attaches click listeners that call
 * toggle and repaint the tapped tile from its return value. Four tiles use filterSelectedImage for
 * their selected look. The for-inspection tile uses filterSelectedForeground, in both the bind
 * path and the click path.
 */
package si.peldero.facility.spaces.filter

import android.view.View
import android.widget.FrameLayout

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem

import si.peldero.facility.R
import si.peldero.facility.util.filterSelectedForeground
import si.peldero.facility.util.filterSelectedImage
import si.peldero.facility.util.outlineRoundRect

class SpaceCleannessFilterItem(facilityId: Long) :
    ModelAbstractItem<Long, SpaceCleannessFilterItem.ViewHolder>(facilityId) {

    override fun getViewHolder(v: View) = ViewHolder(v)
    override val layoutRes: Int get() = R.layout.room_status_filter_item
    /**
     * FastAdapter uses this id as the view type; if another item type returned the same id,
     * FastAdapter could hand it this holder.
     */
    override val type: Int get() = R.id.room_status_filters

    class ViewHolder(view: View) : FastAdapter.ViewHolder<SpaceCleannessFilterItem>(view) {
        private val dirty: FrameLayout = view.findViewById(R.id.dirty_filter)
        private val inspected: FrameLayout = view.findViewById(R.id.inspected_filter)
        private val clean: FrameLayout = view.findViewById(R.id.clean_filter)
        private val forInspection: FrameLayout = view.findViewById(R.id.for_inspection_filter)
        private val secondApproval: FrameLayout = view.findViewById(R.id.second_inspection_filter)

        override fun bindView(item: SpaceCleannessFilterItem, payloads: List<Any>) {
            dirty.filterSelectedImage(
                SpaceFilterUtil.isSelected(item.model, Filter.SpaceCleanness.DIRTY)
            )
            inspected.filterSelectedImage(
                SpaceFilterUtil.isSelected(item.model, Filter.SpaceCleanness.INSPECTED)
            )
            clean.filterSelectedImage(
                SpaceFilterUtil.isSelected(item.model, Filter.SpaceCleanness.CLEAN)
            )
            // This is the only tile painted with the foreground helper, and its click listener
            // below uses the same helper so both paths agree.
            forInspection.filterSelectedForeground(
                SpaceFilterUtil.isSelected(item.model, Filter.SpaceCleanness.FOR_INSPECTION)
            )
            secondApproval.filterSelectedImage(
                SpaceFilterUtil.isSelected(item.model, Filter.SpaceCleanness.SECOND_INSPECTION)
            )

            // The dimension is resolved to pixels and applied alike to all five tiles.
            val radius = itemView.context.resources.getDimension(R.dimen.card_corner_radius)
            dirty.outlineRoundRect(radius)
            inspected.outlineRoundRect(radius)
            clean.outlineRoundRect(radius)
            forInspection.outlineRoundRect(radius)
            secondApproval.outlineRoundRect(radius)

            // Each listener uses item.model from the item captured on this bind; a later bind on
            // this holder sets new listeners, since unbindView clears nothing.
            dirty.setOnClickListener {
                dirty.filterSelectedImage(
                    SpaceFilterUtil.toggle(item.model, Filter.SpaceCleanness.DIRTY)
                )
            }

            clean.setOnClickListener {
                clean.filterSelectedImage(
                    SpaceFilterUtil.toggle(item.model, Filter.SpaceCleanness.CLEAN)
                )
            }

            inspected.setOnClickListener {
                inspected.filterSelectedImage(
                    SpaceFilterUtil.toggle(item.model, Filter.SpaceCleanness.INSPECTED)
                )
            }

            forInspection.setOnClickListener {
                forInspection.filterSelectedForeground(
                    SpaceFilterUtil.toggle(item.model, Filter.SpaceCleanness.FOR_INSPECTION)
                )
            }

            secondApproval.setOnClickListener {
                secondApproval.filterSelectedImage(
                    SpaceFilterUtil.toggle(item.model, Filter.SpaceCleanness.SECOND_INSPECTION)
                )
            }
        }

        override fun unbindView(item: SpaceCleannessFilterItem) {
        }
    }
}
