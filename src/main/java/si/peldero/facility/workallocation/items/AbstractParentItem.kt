/*
 * Base for expandable parent rows. Unlike the child base, it leaves the identifier unset, so each
 * subclass must assign it.
 */
package si.peldero.facility.workallocation.items

import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.expandable.items.ModelAbstractExpandableItem

abstract class AbstractParentItem(model: AbstractHolder) : ModelAbstractExpandableItem<AbstractHolder, RecyclerView.ViewHolder>(model) {

}
