package si.peldero.facility.lofo.add

import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter

import si.peldero.facility.common.fastadapter.AbstractSortableItem

/**
 * Each call returns a new, empty adapter, so callers never share one instance.
 */
internal object FastItemAdapterFactory : () -> FastItemAdapter<AbstractSortableItem<out RecyclerView.ViewHolder>> {
    override fun invoke() = FastItemAdapter<AbstractSortableItem<out RecyclerView.ViewHolder>>()
}
