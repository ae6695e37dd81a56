/*
 * Base for expandable child rows whose model is an AbstractHolder.
 */
package si.peldero.facility.workallocation.items

import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IExpandable
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.expandable.items.ModelAbstractExpandableItem

abstract class AbstractChildItem(model: AbstractHolder) : ModelAbstractExpandableItem<AbstractHolder, RecyclerView.ViewHolder>(model) {
    init {
        // The adapter identifier is copied from the holder here, so subclasses do not need to set
        // it.
        identifier = model.identifier
    }
}
