package si.peldero.facility.tasks.add

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import si.peldero.facility.common.fastadapter.AbstractSortableItem

/**
 * Each call builds a fresh, empty adapter that accepts AbstractSortableItem with any ViewHolder
 * subtype.
 */
internal object NewFastItemAdapter : () -> FastItemAdapter<AbstractSortableItem<out RecyclerView.ViewHolder>> {
    override fun invoke() = FastItemAdapter<AbstractSortableItem<out RecyclerView.ViewHolder>>()
}
