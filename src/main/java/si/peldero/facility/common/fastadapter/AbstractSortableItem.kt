package si.peldero.facility.common.fastadapter

import androidx.recyclerview.widget.RecyclerView

/**
 * Needed by all items that have SortOrder included
 */
abstract class AbstractSortableItem<VH : RecyclerView.ViewHolder> : AbstractSavedStateItem<VH>() {

    /**
     * Defaults to 0 unless a subclass overrides it, as CommonMarginItem does.
     */
    open val sortOrder: Int = 0

}
