/*
 * Keeps a FastAdapter list of expandable parent rows in step with three maps: every known child by
 * id, the children currently shown under the active filter, and the parents by id. Callers seed it
 * with setInitialItems, then add, update or remove single children by id. A new child is attached
 * to a stored or newly created parent, sorted among its siblings and shown only if it passes
 * matchesCriteria for the last query. filterChildItems compares the filtered set with the shown
 * set and adds or removes the difference. Subclasses supply identity, matching, insertion position
 * and parent or child refresh through the open hooks.
 */
package si.peldero.facility.util

import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.ISubItem
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.expandable.getExpandableExtension
import com.mikepenz.fastadapter.expandable.items.ModelAbstractExpandableItem
import com.mikepenz.fastadapter.utils.SubItemUtil

import si.peldero.facility.spaces.SpaceItem
import si.peldero.facility.workallocation.items.AbstractParentItem
import si.peldero.facility.workallocation.items.WorkAllocationSpaceItem
import si.peldero.facility.workallocation.items.WorkAllocationUserItem
import si.peldero.facility.workallocation.items.WorkAllocationUserSpaceItem

open class ExpandableAdapterWrapper<C : ModelAbstractExpandableItem<*, out RecyclerView.ViewHolder>, P : ModelAbstractExpandableItem<*, out RecyclerView.ViewHolder>, F : Any>(
    private val onlyOneExpandableItem: Boolean = true,
) {

    /**
     * Built lazily on first access, so the single-expansion flag from the constructor is applied
     * before any item is added.
     */
    val adapter: FastItemAdapter<IItem<out RecyclerView.ViewHolder>> by lazy {
        FastItemAdapter<IItem<out RecyclerView.ViewHolder>>().apply {
            getExpandableExtension().isOnlyOneExpandedItem = onlyOneExpandableItem
        }
    }

    // Store all items for filtering / insert functionality
    private val allItems = mutableMapOf<Long, C>()
    /**
     * A var because filterChildItems replaces the whole map with the freshly filtered one instead
     * of editing it.
     */
    private var displayedItems = mutableMapOf<Long, C>()
    private var searchQuery: F? = null
    private val storedParentItems = mutableMapOf<Long, P>()

    /**
     * Returns a copied snapshot, so callers cannot change the stored parents through it.
     */
    val allParentItems: Map<Long, P> get() = storedParentItems.toMap()

    val allChildItems: Map<Long, C> get() = allItems.toMap()

    /**
     * Returns the adapter position of the first expanded item, or -1 when nothing is expanded;
     * expandItem treats that -1 as "do nothing", so the pair can save and restore the expansion.
     */
    fun expandedItem() = adapter.getExpandableExtension().expandedItems.firstOrNull() ?: -1

    fun expandItem(index: Int) {
        if (index == -1)
            return
        adapter.getExpandableExtension().expand(index)
    }

    /**
     * Only refreshes the given parent row with its sub items. When singleSelect is set, it also
     * collapses every other expanded parent of the same type, so at most one of that type stays
     * open.
     */
    fun toggleExpendableWrapper(item: AbstractParentItem, singleSelect: Boolean) {
        SubItemUtil.notifyItemsChanged<P>(adapter, adapter.getExpandableExtension(), setOf(item.identifier), true)
        if (singleSelect) {
            adapter.adapterItems.filterIsInstance<AbstractParentItem>().filter { it.type == item.type }
                .forEach { it2 ->
                    if (it2.isExpanded && it2.identifier != item.identifier) {
                        adapter.getExpandableExtension().collapse(adapter.getAdapterPosition(it2), true)
                    }
                }
        }
    }

    // Set initial items
    fun setInitialItems(parentItems: List<P>) {
        // Clears all three maps but leaves searchQuery as it is; every child of the new parents
        // then counts as displayed.
        allItems.clear()
        storedParentItems.clear()
        displayedItems.clear()

        parentItems.forEach { parent ->
            // Store all children from all parents
            storedParentItems[getParentItemIdentifier(parent)] = parent
            // Only sub items that are expandable model items are tracked. The unchecked cast to C
            // assumes they are of the child type.
            parent.subItems.filterIsInstance<ModelAbstractExpandableItem<*, *>>().forEach { child ->
                allItems[getChildItemIdentifier(child as C)] = child
                displayedItems[getChildItemIdentifier(child)] = child
            }
        }

        // Replaces the whole adapter content with the parents; children appear only when a parent
        // expands.
        adapter.set(parentItems)
    }

    /**
     * The parent is stored under the given id, which may differ from its identifier. After
     * appending it, every top-level row is refreshed together with its sub items.
     */
    fun addParentWithId(id: Long, payload: P) {
        storedParentItems[id] = payload
        adapter.add(payload)
        SubItemUtil.notifyItemsChanged<P>(
            adapter,
            adapter.getExpandableExtension(),
            adapter.adapterItems.map { it.identifier }.toSet(),
            true
        )
    }

    fun addParentWithIdToPosition(position: Int, id: Long, payload: P) {
        storedParentItems[id] = payload
        adapter.add(position, payload)
        SubItemUtil.notifyItemsChanged<P>(
            adapter,
            adapter.getExpandableExtension(),
            adapter.adapterItems.map { it.identifier }.toSet(),
            true
        )
    }

    open fun getChildItemIdentifier(item: C): Long {
        return item.identifier
    }

    open fun getParentItemIdentifier(item: P): Long {
        return item.identifier
    }

    /**
     * Does nothing for an unknown id. The old child count is read before subItems is swapped,
     * because an expanded parent needs it to replace that many rows with the new children.
     */
    fun updateParentWithId(id:Long, payload: P) {
        storedParentItems[id]?.let {
            val preItemCount = it.subItems.size
            updateParentItem(it, payload)
            it.subItems = payload.subItems.toMutableList()
            if (it.isExpanded) {
                adapter.getExpandableExtension().notifyAdapterSubItemsChanged(adapter.getPosition(id), preItemCount)
            }
            SubItemUtil.notifyItemsChanged<P>(
                adapter,
                adapter.getExpandableExtension(),
                adapter.adapterItems.map { it.identifier }.toSet(),
                true
            )
        }
    }



    /**
     * No-op hook, called after a parent's children change, with the default payload from the child
     * paths.
     */
    open fun updateParentItem(item: P, payload: Any = {}) {

    }

    open fun updateChildItem(item: C, payload: Any) {

    }

    /**
     * Looks in allItems, so hidden children are updated too. Only an expanded parent has visible
     * child rows, so only then is the child row refreshed.
     */
    fun updateChildWithId(id: Long, adapterItem: Any) {
        val updated = allItems[id]
        updated?.let { item ->
            val parent = item.parent as P
            updateChildItem(item, adapterItem)
            updateParentItem(parent)
            if (parent.isExpanded) {
                SubItemUtil.notifyItemsChanged<P>(
                    adapter,
                    adapter.getExpandableExtension(),
                    setOf(getChildItemIdentifier(item))
                )
            }
        }
    }

    /**
     * Returning null makes addParentItem append the parent at the end of the list.
     */
    open fun getInsertionPosition(items: List<IItem<out RecyclerView.ViewHolder>>, newItem: P): Int? {
        return null
    }

    fun addNewItemWithId(
        id: Long,
        parentId: Long,
        payload: Any,
        childItemCreator: () -> C,
        parentItemCreator: () -> P,
    ) {
        // A known id turns the call into an update, and neither creator is invoked.
        if (allItems[id] != null) {
            updateChildWithId(id, payload)
            return
        }

        val newItem = childItemCreator.invoke()
        var parentItem = storedParentItems[parentId]
        if (parentItem == null) {
            parentItem = parentItemCreator.invoke()
            parentItem.subItems = mutableListOf()
            // A created parent is stored under both its own identifier and parentId, so later
            // lookups by either key find the same object.
            storedParentItems[parentItem.identifier] = parentItem
            storedParentItems[parentId] = parentItem
        }
        newItem.parent = parentItem

        // The child is recorded even when the filter rejects it. A later filterChildItems call
        // whose query it matches will then show it.
        allItems[id] = newItem

        searchQuery?.let {
            if (!matchesCriteria(newItem, it)) return@addNewItemWithId
        }
        addSubItem(newItem)
        displayedItems[id] = newItem
    }

    fun removeItemWithId(id: Long) {
        // Only a displayed child has a row to remove; both maps forget the id either way, while
        // its parent stays stored.
        displayedItems[id]?.let { removeSubItem(it) }
        allItems.remove(id)
        displayedItems.remove(id)
    }

    // Adds a child to its parent, keeping known space items sorted by order, then id
    private fun addSubItem(sub: C) {
        val parent = sub.parent as P
        val parentIndex = adapter.adapterItems.indexOf(parent)

        // An expanded parent is collapsed first so its child rows leave the adapter, then
        // re-expanded after the parent row is replaced.
        var isParentAlreadyExpanded = parent.isExpanded
        if (isParentAlreadyExpanded) {
            adapter.getExpandableExtension().toggleExpandable(parentIndex)
        }

        val newSubs = when (sub) {
            is SpaceItem -> {
                (parent.subItems.toMutableList() as MutableList<SpaceItem>).apply {
                    add(sub)
                    // Sorted by space order, then by space id: orders and ids (1,5), (1,3), (0,9)
                    // end up as (0,9), (1,3), (1,5).
                    sortWith(compareBy({ it.space.order }, { it.space.id }))
                }
            }
            is WorkAllocationSpaceItem -> {
                (parent.subItems.toMutableList() as MutableList<WorkAllocationSpaceItem>).apply {
                    add(sub)
                    sortWith(compareBy({ it.space.order }, { it.space.id }))
                }
            }
            is WorkAllocationUserSpaceItem -> {
                (parent.subItems.toMutableList() as MutableList<WorkAllocationUserSpaceItem>).apply {
                    add(sub)
                    sortWith(compareBy({ it.space.order }, { it.space.id }))
                }
            }
            else -> parent.subItems.toMutableList().apply { add(sub) }
        }

        parent.subItems = newSubs as MutableList<ISubItem<*>>
        updateParentItem(parent)

        // A parent with no position yet, such as one just created in addNewItemWithId, is inserted
        // where getInsertionPosition says.
        if (parentIndex < 0) {
            addParentItem(parent)
        } else {
            // Removing and re-adding the parent at the same index makes the adapter rebuild it
            // with the new subItems.
            adapter.remove(parentIndex)
            adapter.add(parentIndex, parent)
            if (isParentAlreadyExpanded) {
                adapter.getExpandableExtension().toggleExpandable(parentIndex)
            }
        }
        adapter.notifyAdapterDataSetChanged()
    }

    // Removes a child from its parent; empty parents are dropped unless they are user items
    private fun removeSubItem(sub: C) {
        // Remove from parent's subItems
        val parent = sub.parent as P
        val newSubItems = parent.subItems.toMutableList()
        newSubItems.remove(sub)
        parent.subItems = newSubItems

        // Update adapter
        val cameClockInIndex = adapter.adapterItems.indexOf(parent)
        if (cameClockInIndex >= 0) {
            // Child rows exist in the adapter only while the parent is expanded, so only then are
            // they swapped for the new subItems (the child is already unlinked from its parent).
            if (parent.isExpanded) {
                // The old count is the new size plus the removed child, so the expanded rows are
                // swapped correctly.
                adapter.getExpandableExtension().notifyAdapterSubItemsChanged(cameClockInIndex, newSubItems.size + 1)
            }
            // Empty parents leave the list, except WorkAllocationUserItem, which stays with no
            // children. They leave collapsed, so a re-added one does not come back open without rows.
            if (parent.subItems.isEmpty() && parent !is WorkAllocationUserItem) {
                parent.isExpanded = false
                adapter.remove(cameClockInIndex)
            }
            // Runs only when the parent is in the adapter; a parent that is not shown has its
            // subItems changed without the hook.
            updateParentItem(parent)
            adapter.notifyItemChanged(cameClockInIndex)
        }
    }

    private fun addParentItem(parent: P) {
        // Appends when the hook gives no position, e.g. with the default getInsertionPosition.
        val position = getInsertionPosition(adapter.adapterItems, parent) ?: adapter.adapterItems.size
        adapter.add(position, parent)
        adapter.notifyAdapterDataSetChanged()
    }

    fun filterChildItems(query: F) {
        // The query is kept so addNewItemWithId can test later children against it.
        searchQuery = query

        // First, filter all items
        val filteredItems = allItems.filterValues { matchesCriteria(it, query) }.toMutableMap()

        val idsToBeAdded = mutableListOf<Long>()
        filteredItems.keys.forEach { id ->
            if (id !in displayedItems.keys) {
                idsToBeAdded.add(id)
            }
        }
        val itemsToBeAdded = mutableListOf<C>()
        idsToBeAdded.forEach {
            allItems[it]?.let { it2 -> itemsToBeAdded.add(it2) }
        }
        // Additions come before removals. With allItems {1,2,3}, displayed {1,2} and matches
        // {2,3}, child 3 is added, child 1 is removed, and displayed becomes {2,3}.
        itemsToBeAdded.forEach {
            addSubItem(it)
        }

        val idsToBeRemoved = mutableListOf<Long>()
        displayedItems.keys.forEach { id ->
            if (id !in filteredItems.keys) {
                idsToBeRemoved.add(id)
            }
        }
        val itemsToBeRemoved = mutableListOf<C>()
        idsToBeRemoved.forEach {
            allItems[it]?.let { it2 -> itemsToBeRemoved.add(it2) }
        }
        itemsToBeRemoved.forEach {
            removeSubItem(it)
        }

        // Replaced only after both passes, since the passes read the old displayed set.
        displayedItems = filteredItems
    }

    /**
     * Default accepts everything, so without an override a query never hides a child.
     */
    open fun matchesCriteria(item: C, criteria: F): Boolean {
        return true
    }
}
