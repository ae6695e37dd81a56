/*
 * Shows a titled row whose text lists the names of the chosen spaces, and keeps that list across
 * state saving by writing it into a Bundle under "spaces" and reading it back. The adapter places
 * it among the other task items by the ordinal of its InputType.
 */
package si.peldero.facility.tasks.add.items

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.mikepenz.fastadapter.FastAdapter

import si.peldero.common.models.InputType
import si.peldero.common.models.SpaceWrapper
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem

internal class TaskRoomsItem(inputType: InputType, val spaceWrappers: MutableList<SpaceWrapper> = mutableListOf(),
                             val title: String)
    : AbstractSortableItem<TaskRoomsItem.ViewHolder>() {

    override val layoutRes: Int
        get() = R.layout.item_task_rooms
    override val type: Int
        get() = R.id.item_title
    /**
     * The ordinal is the InputType constant's declaration position, so rows sort in enum
     * declaration order.
     */
    override val sortOrder = inputType.ordinal
    override val savedInstanceStateKey: String
        get() = "add_task_rooms_item"

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList("spaces", ArrayList(spaceWrappers))
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Clearing first makes restore replace the list rather than append to it; if the key is
        // absent the list simply stays empty.
        spaceWrappers.clear()
        savedInstanceState.getParcelableArrayList<SpaceWrapper>("spaces")?.let { spaces ->
            spaceWrappers.addAll(spaces)
        }
    }

    class ViewHolder(view: View): FastAdapter.ViewHolder<TaskRoomsItem>(view) {
        private val roomsListText: TextView = view.findViewById(R.id.rooms_list_text)
        private val title: TextView = view.findViewById(R.id.item_title)

        override fun unbindView(item: TaskRoomsItem) {
        }

        override fun bindView(item: TaskRoomsItem, payloads: List<Any>) {
            // joinToString uses ", " as its separator, so spaces named A and B show as "A, B", and
            // an empty list shows empty text.
            roomsListText.text = item.spaceWrappers.joinToString {
                it.name
            }
            title.text = item.title
        }
    }
}
