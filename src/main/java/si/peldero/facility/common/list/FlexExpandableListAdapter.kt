/*
 * Shows parent rows, each optionally followed by its child rows, on top of FlexListAdapter's
 * single stored list of DataItem. Parent operations go through the base setItem and removeItem
 * with predicates that match parents only. Child operations find the owning parent, edit its
 * childList in place, then store the whole parent again through setItem. Filtering rebuilds the
 * displayed rows from each parent's childList, so expansion shows as children following their
 * parent. Every child that enters or leaves a list is also synced to or removed from the state
 * handlers.
 */
package si.peldero.facility.common.list

import android.os.Bundle
import android.view.View
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import si.peldero.common.utils.launchOnMain

/**
 * List of parents, each followed by its children while it is expanded. The stored list holds the
 * parents; the displayed rows are built from each parent's childList when filtering.
 */
@Suppress("UNCHECKED_CAST", "MemberVisibilityCanBePrivate")
abstract class FlexExpandableListAdapter<
        P : FlexExpandableListAdapter.ParentDataItem<C>,
        PVH : FlexExpandableListAdapter.ParentViewHolder<P>,
        C : FlexExpandableListAdapter.ChildDataItem,
        CVH : FlexExpandableListAdapter.ChildViewHolder<C>
        > : FlexListAdapter<FlexListAdapter.DataItem, FlexListAdapter.ViewHolder<FlexListAdapter.DataItem>>() {

    /**
     * A parent owns its children through childList, which every child operation edits in place.
     */
    abstract class ParentDataItem<C : ChildDataItem> : DataItem() {

        /**
         * Read by getFilteredList and initParentItems to decide whether child rows follow this
         * parent. toggleParent changes it through setParentItem.
         */
        open var isExpanded: Boolean = false

        /**
         * Tri-state check of the parent: null when only some children are selected.
         */
        open var isChecked: Boolean? = false

        /**
         * Mutable because setChildItem and removeChildItem change it in place before the parent is
         * stored again.
         */
        open var childList: MutableList<C> = mutableListOf()

        /** The copy keeps the children, which a data class's copy() leaves out. */
        override fun copyDataItem(): DataItem =
            (super.copyDataItem() as ParentDataItem<C>).also { it.childList = childList.toMutableList() }
    }

    abstract class ChildDataItem : DataItem()

    /**
     * The expand and collapse hooks are called on the main dispatcher after the new isExpanded
     * value has been stored.
     */
    abstract class ParentViewHolder<in P : ParentDataItem<out ChildDataItem>>(view: View) : ViewHolder<P>(view) {

        abstract fun onExpand()

        abstract fun onCollapse()
    }

    abstract class ChildViewHolder<in C : ChildDataItem>(view: View) : ViewHolder<C>(view)

    /**
     * View types seen on parent rows, so a view type alone tells a parent layout from a child one.
     */
    private val parentViewTypes = mutableSetOf<Int>()

    abstract fun getParentLayoutRes(viewType: Int): Int

    abstract fun getChildLayoutRes(viewType: Int): Int

    abstract fun getParentViewHolder(view: View, viewType: Int): PVH

    abstract fun getChildViewHolder(view: View, viewType: Int): CVH

    open fun getParentSortComparator(): Comparator<P>? = null

    open fun getChildSortComparator(): Comparator<C>? = null

    open fun getParentFilterPredicate(): ((P) -> Boolean)? = null

    open fun getChildFilterPredicate(): ((C) -> Boolean)? = null

    /**
     * The set fills lazily: a view type counts as a parent type only after it has been seen on a
     * parent row here. RecyclerView asks for the type before it creates a holder, so getLayoutRes
     * and getViewHolder can rely on the set. A view type shared by parents and children is always
     * treated as a parent.
     */
    override fun getItemViewType(position: Int): Int {
        val viewType = super.getItemViewType(position)
        if (dataListFiltered.getOrNull(position) is ParentDataItem<*>) parentViewTypes.add(viewType)
        return viewType
    }

    override fun getLayoutRes(viewType: Int): Int =
        if (viewType in parentViewTypes) getParentLayoutRes(viewType) else getChildLayoutRes(viewType)

    override fun getViewHolder(view: View, viewType: Int): ViewHolder<DataItem> =
        (if (viewType in parentViewTypes) getParentViewHolder(view, viewType) else getChildViewHolder(view, viewType)) as ViewHolder<DataItem>

    /**
     * Wraps the parent comparator so it can sort DataItem lists. getSortedList feeds it only the
     * first item of each block.
     */
    override val sortComparator: Comparator<DataItem>? get() =
        getParentSortComparator()?.let { comparator -> Comparator { a, b -> comparator.compare(a as P, b as P) } }

    /**
     * Non-parent items are rejected before the cast, so children never reach the parent predicate
     * through this path.
     */
    override val filterPredicate: ((DataItem) -> Boolean)? get() =
        getParentFilterPredicate()?.let { predicate -> { item: DataItem -> item is ParentDataItem<*> && predicate(item as P) } }

    /**
     * Children in display order; sorted with getChildSortComparator unless overridden.
     */
    open fun getSortedChildDataList(childDataList: List<C>): List<C> =
        getChildSortComparator()?.let { childDataList.sortedWith(it) } ?: childDataList

    /**
     * The parent shown for the given filtered children; by default the parent itself.
     */
    open fun updateFilteringParentDataItem(parentDataItem: P, childDataList: List<C>): P = parentDataItem

    /**
     * Sorts parents and keeps each parent's rows right after it.
     */
    override fun getSortedList(dataList: List<DataItem>): List<DataItem> {
        // Splits the list into blocks, each starting at a parent and running up to the next
        // parent. Rows before the first parent form their own block. For example, A, a1, B, b1, b2
        // gives [A, a1] and [B, b1, b2].
        val blocks = mutableListOf<MutableList<DataItem>>()
        dataList.forEach { item ->
            if (item is ParentDataItem<*> || blocks.isEmpty()) blocks.add(mutableListOf(item)) else blocks.last().add(item)
        }
        // Without a parent comparator the input order is kept. Otherwise the blocks are sorted by
        // their first item and flattened, so B, b1, A, a1 sorted by name gives A, a1, B, b1.
        val comparator = sortComparator ?: return dataList
        return blocks.sortedWith { a, b -> comparator.compare(a.first(), b.first()) }.flatten()
    }

    /**
     * Rebuilds the rows from the parents: a parent is shown when it passes the parent predicate and,
     * while searching, matches itself or has matching children. Expanded parents are followed by
     * their matching children.
     */
    override fun getFilteredList(sequence: CharSequence?, dataList: List<DataItem>): List<DataItem> {
        // When getRegexPattern returns null, every parent and child passes the text test.
        val regex = SearchUtil.getRegexPattern(sequence)
        val parentPredicate = getParentFilterPredicate()
        val childPredicate = getChildFilterPredicate()
        val result = mutableListOf<DataItem>()
        // Only parents are read from the input. Child rows already in it are ignored and rebuilt
        // from each childList.
        dataList.filterIsInstance<ParentDataItem<*>>().forEach {
            val parent = it as P
            // Non-searchable children always pass the text test. The child predicate then drops
            // only the children it answers false for.
            val children = parent.childList.filter { child ->
                (regex == null || !child.isSearchable || SearchUtil.matches(regex, child.searchSequence)) && childPredicate?.invoke(child) != false
            }
            // A parent that is not searchable matches only when there is no search text, but it
            // can still be shown through its matching children.
            val parentMatches = regex == null || (parent.isSearchable && SearchUtil.matches(regex, parent.searchSequence))
            // For example, a search for "pump" under parent Boiler with children Pump A and Valve
            // shows Boiler even though its own text does not match. If Boiler is expanded, only
            // Pump A follows it.
            if (parentPredicate?.invoke(parent) != false && (parentMatches || children.isNotEmpty())) {
                // The row shown is the hook's result, not the stored parent, and the result's
                // isExpanded decides whether the children follow.
                val shownParent = updateFilteringParentDataItem(parent, children)
                result.add(shownParent)
                // Children are sorted per parent after filtering, so the child order never mixes
                // across parents.
                if (shownParent.isExpanded) result.addAll(getSortedChildDataList(children))
            }
        }
        return result
    }

    /** When true, expanding a parent collapses every other parent. */
    open val onlyOneParentExpanded = false

    open fun onParentExpanded(holder: PVH) = holder.onExpand()

    open fun onParentCollapsed(holder: PVH) = holder.onCollapse()

    /**
     * Launched through launchOnMain. An expanded parent collapses; any other parent expands,
     * either alone or, when onlyOneParentExpanded is set, while every other parent collapses.
     */
    fun toggleParent(parent: P, holder: PVH) {
        launchOnMain {
            when {
                parent.isExpanded -> collapseParent(this@FlexExpandableListAdapter, parent, holder)
                onlyOneParentExpanded -> {
                    // expandAll does not call the collapse hooks of the other parents' holders, so
                    // only this holder is told about the change.
                    expandAll(this@FlexExpandableListAdapter, parent)
                    onParentExpanded(holder)
                }
                else -> expandParent(this@FlexExpandableListAdapter, parent, holder)
            }
        }
    }

    /**
     * Builds the stored list, with each expanded parent followed by its children, then passes that
     * list and the same saved state to initItems.
     */
    suspend fun initParentItems(savedInstanceState: Bundle?, onCreate: suspend () -> Iterable<P>) = withContext(dataDispatcher) {
        val finalList = initParentItems(this@FlexExpandableListAdapter, onCreate, savedInstanceState)
        initItems(initBlock = { finalList }, savedInstanceState = savedInstanceState, onCompleteDispatcher = Dispatchers.Main, onComplete = null)
    }

    /**
     * Matches the parent by identifier and otherwise behaves as the predicate overload.
     */
    suspend fun setParentItem(
        identifier: Long,
        notifyChange: Boolean = true,
        onComplete: (suspend (P?) -> Unit)? = null,
        onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
        function: suspend (P?) -> P?
    ) = setParentItem(parentWithIdentifier(identifier), notifyChange, onComplete, onCompleteDispatcher, function)

    suspend fun setParentItem(
        predicate: (P) -> Boolean,
        notifyChange: Boolean = true,
        onComplete: (suspend (P?) -> Unit)? = null,
        onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
        function: suspend (P?) -> P?
    ) = withContext(dataDispatcher) {
        // Adapts the completion from DataItem to P, so a non-parent result reaches it as null.
        val notifySet: (suspend (DataItem?) -> Unit)? = if (onComplete == null) null else { dataItem -> notifyParentSet(onComplete, dataItem) }
        // After function returns a parent, all of that parent's children are synced to the state
        // handlers before setItem stores it.
        setItem(
            predicate = parentPredicateForSet { predicate(it as P) },
            setBlock = { applyParentBlock(this@FlexExpandableListAdapter, it, function) },
            onComplete = notifySet,
            notifyChange = notifyChange,
            onCompleteDispatcher = onCompleteDispatcher
        )
    }

    suspend fun removeParentItem(
        predicate: (P) -> Boolean,
        notifyChange: Boolean = true,
        onComplete: (suspend (P?) -> Unit)? = null,
        onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main
    ) = withContext(dataDispatcher) {
        val notifyRemoved: (suspend (DataItem?) -> Unit)? = if (onComplete == null) null else { dataItem -> notifyParentRemoved(onComplete, dataItem) }
        // removedBlock clears the state-handler entries of the removed parent's children, so those
        // entries do not outlive the parent.
        removeItem(
            predicate = parentPredicateForRemove { predicate(it as P) },
            removedBlock = { removeChildrenOf(this@FlexExpandableListAdapter, it) },
            onComplete = notifyRemoved,
            notifyChange = notifyChange,
            onCompleteDispatcher = onCompleteDispatcher
        )
    }

    suspend fun setChildItem(
        identifier: Long,
        parentItemPredicate: ((P) -> Boolean)? = null,
        notifyChange: Boolean = true,
        onComplete: (suspend (C?) -> Unit)? = null,
        onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
        updateParentFunction: suspend (P) -> P? = { it },
        function: suspend (C?) -> C?
    ) = setChildItem(childWithIdentifier(identifier), parentItemPredicate, notifyChange, onComplete, onCompleteDispatcher, updateParentFunction, function)

    /**
     * Sets the first child matching predicate, under the first parent (matching parentItemPredicate
     * when given) that has one; without a match the new child is appended to the first such parent.
     */
    suspend fun setChildItem(
        predicate: (C) -> Boolean,
        parentItemPredicate: ((P) -> Boolean)? = null,
        notifyChange: Boolean = true,
        onComplete: (suspend (C?) -> Unit)? = null,
        onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
        updateParentFunction: suspend (P) -> P? = { it },
        function: suspend (C?) -> C?
    ) = withContext(dataDispatcher) {
        // The ref lets the private setChildItem return the new parent while also handing back the
        // child for onComplete.
        val childItem = Ref.ObjectRef<C?>()
        // findParent picks the first eligible parent that holds a match, or else the first
        // eligible parent, which is where a new child gets appended. With no eligible parent
        // nothing changes and onComplete receives null.
        val newParent = setChildItem(this@FlexExpandableListAdapter, findParent(predicate, parentItemPredicate), predicate, function, childItem, updateParentFunction)
        if (newParent != null) {
            // The parent was already edited in place. setItem then stores it again under the
            // matching identifier, with the caller's notifyChange.
            setItem(predicate = { it.identifier == newParent.identifier }, setBlock = { newParent }, onComplete = null, notifyChange = notifyChange, onCompleteDispatcher = onCompleteDispatcher)
        }
        // onComplete runs even when nothing changed, and receives null in that case.
        onComplete?.let { withContext(onCompleteDispatcher) { notifyChildSet(it, childItem) } }
    }

    suspend fun removeChildItem(
        predicate: (C) -> Boolean,
        parentItemPredicate: ((P) -> Boolean)? = null,
        notifyChange: Boolean = true,
        onComplete: (suspend (C?) -> Unit)? = null,
        onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
        updateParentFunction: suspend (P) -> P? = { it }
    ) = withContext(dataDispatcher) {
        val removedChildItem = Ref.ObjectRef<C?>()
        // Unlike findParent there is no fallback here. Without a parent holding a match,
        // removeChildItem returns null and setItem is skipped.
        val parent = dataList.filterIsInstance<ParentDataItem<*>>().map { it as P }
            .firstOrNull { parentItemPredicate?.invoke(it) != false && it.childList.any(predicate) }
        val newParent = removeChildItem(this@FlexExpandableListAdapter, parent, predicate, removedChildItem, updateParentFunction)
        if (newParent != null) {
            setItem(predicate = { it.identifier == newParent.identifier }, setBlock = { newParent }, onComplete = null, notifyChange = notifyChange, onCompleteDispatcher = onCompleteDispatcher)
        }
        onComplete?.let { withContext(onCompleteDispatcher) { notifyChildRemoved(it, removedChildItem) } }
    }

    /**
     * With parents A[a1] and B[b1], a predicate for b1 gives B, and a predicate that matches
     * nothing gives A. With no eligible parent the result is null.
     */
    private fun findParent(predicate: (C) -> Boolean, parentItemPredicate: ((P) -> Boolean)?): P? {
        val parents = dataList.filterIsInstance<ParentDataItem<*>>().map { it as P }.filter { parentItemPredicate?.invoke(it) != false }
        return parents.firstOrNull { it.childList.any(predicate) } ?: parents.firstOrNull()
    }

    private suspend fun applyParentBlock(
        adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
        dataItem: DataItem?,
        setParentBlock: suspend (P?) -> P?
    ): P? {
        // A non-parent item reaches the block as null. A null result returns before any child is
        // synced.
        val newParent = setParentBlock((dataItem as? P)) ?: return null
        // Every child of the new parent is re-synced, not only changed ones.
        for (childItem in newParent.childList) {
            adapter.syncToSateHandlers(childItem)
        }
        return newParent
    }

    private fun childWithIdentifier(identifier: Long): (C) -> Boolean {
        // Matches by identifier only. Callers using indexOfFirst get the earliest child with it.
        return { it.identifier == identifier }
    }

    internal suspend fun collapseParent(
        adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
        parent: P,
        holder: PVH
    ) {
        // The completion callback runs on the main dispatcher, so onParentCollapsed sees the holder
        // after the flag changes.
        adapter.setParentItem(
            parent.identifier, onComplete = { adapter.onParentCollapsed(holder as PVH) },
            onCompleteDispatcher = Dispatchers.Main
        ) {
            // A null item stays null.
            it?.isExpanded = false
            return@setParentItem it
        }
    }

    // Expands only the given parent and collapses every other parent.
    internal suspend fun expandAll(
        adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
        parent: P
    ) {
        // Only one change notification is sent, after every parent in the list has been updated.
        adapter.getDataList(onLoaded = {
            it.forEach {data ->
                if(data is ParentDataItem<*>){
                    // notifyChange is false for each parent, so the notifyDataChanged after the
                    // loop is the only notification.
                    adapter.setParentItem(data.identifier, false){
                        // Matches by identifier, not by instance. A null item stays null.
                        it?.isExpanded = it?.identifier == parent.identifier
                        it
                    }
                }
            }
            adapter.notifyDataChanged()
        })
    }

    internal suspend fun expandParent(
        adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
        parent: P,
        holder: PVH
    ) {
        // The completion callback runs on the main dispatcher, so onParentExpanded sees the holder
        // after the flag changes.
        adapter.setParentItem(
            parent.identifier,
            onComplete = { adapter.onParentExpanded(holder as PVH) },
            onCompleteDispatcher = Dispatchers.Main
        ) {
            // A null item stays null.
            it?.isExpanded = true
            return@setParentItem it
        }
    }

    internal suspend fun flattenDataList(
        dataList: List<DataItem>,
        dispatcher: CoroutineDispatcher,
        onComplete: suspend (List<DataItem>) -> Unit
    ) {
        // Non-parent items are dropped. Each parent is followed by all its children, whatever
        // isExpanded says: A[a1,a2], B[] gives A, a1, a2, B.
        val parentList = dataList.filterIsInstance<ParentDataItem<*>>()
        val list = mutableListOf<DataItem>()
        parentList.forEach {
            val sub = mutableListOf<DataItem>(it)
            sub.addAll(it.childList)
            list.addAll(sub)
        }
        // onComplete runs on the given dispatcher.
        withContext(dispatcher){
            onComplete(list)
        }
    }

    private suspend fun initParentItems(
        adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
        initBlock: suspend () -> Iterable<P>,
        savedInstanceState: Bundle?
    ): List<DataItem> {
        // initBlock runs in the caller's context, which the public initParentItems sets to
        // dataDispatcher.
        val parentItemList = initBlock()
        val finalList = mutableListOf<DataItem>()
        parentItemList.forEach {
            for (item in it.childList) {
                // Search sequences are prepared before the children reach the state handlers.
                item.transformSearchSequence()
            }
            // All children are synced, including children of collapsed parents.
            adapter.initSyncToSateHandlers(savedInstanceState, it.childList)
            val parentList = mutableListOf<DataItem>(it)
            // A collapsed parent adds only its own row: A(expanded)[a1], B(collapsed)[b1] gives A, a1,
            // B.
            if (it.isExpanded) {
                parentList.addAll(it.childList)
            }
            finalList.addAll(parentList)
        }
        return finalList
    }

    private suspend fun notifyChildRemoved(onComplete: suspend (C?) -> Unit, removedChildItem: Ref.ObjectRef<C?>) {
        // Reports null if nothing was stored in the ref.
        onComplete(removedChildItem.element)
    }

    private suspend fun notifyChildSet(onComplete: suspend (C?) -> Unit, childItem: Ref.ObjectRef<C?>) {
        // Passes whatever the ref holds, which is null if nothing was set.
        onComplete(childItem.element)
    }

    private suspend fun notifyParentRemoved(onComplete: suspend (P?) -> Unit, dataItem: DataItem?) {
        // Reports null when the removed item was not a parent.
        onComplete(dataItem as? P)
    }

    private suspend fun notifyParentSet(onComplete: suspend (P?) -> Unit, dataItem: DataItem?) {
        // Reports null when the item was not a parent.
        onComplete(dataItem as? P)
    }

    /**
     * Non-parent items never match, so the predicate only sees parents.
     */
    private fun parentPredicateForRemove(predicate: (DataItem) -> Boolean): (DataItem) -> Boolean {
        return p@{ dataItem ->
            if (dataItem is ParentDataItem<*>) return@p predicate(dataItem) else return@p false
        }
    }

    /**
     * Non-parent items never match, so the predicate only sees parents.
     */
    private fun parentPredicateForSet(predicate: (DataItem) -> Boolean): (DataItem) -> Boolean {
        return p@{ dataItem ->
            if(dataItem is ParentDataItem<*>) return@p predicate(dataItem) else return@p false
        }
    }

    private fun parentWithIdentifier(identifier: Long): (P) -> Boolean {
        // Matches a parent by its identifier, not by instance equality.
        return { it.identifier == identifier }
    }

    private suspend fun removeChildItem(
        adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
        parent: P?,
        predicate: (C) -> Boolean,
        removedChildItem: Ref.ObjectRef<C?>,
        updateParentBlock: suspend (P) -> P?
    ): P? {
        // A null parent returns null without calling updateParentBlock.
        val parentItem = parent ?: return null
        // Only the first matching child is removed.
        val childItemIndexToRemove = parentItem.childList.indexOfFirst(predicate)
        return if (childItemIndexToRemove > -1) {
            val removedItem = parentItem.childList.removeAt(childItemIndexToRemove)
            // The ref carries the removed child back to the caller.
            removedChildItem.element = removedItem
            adapter.removeFromSateHandlers(removedItem)
            // A null result from updateParentBlock is returned as is.
            updateParentBlock(parentItem)
        } else {
            // No match: the parent is returned unchanged and the ref is left untouched.
            parentItem
        }
    }

    internal suspend fun removeChildrenOf(
        adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
        dataItem: DataItem
    ) {
        // Non-parent items are ignored. Only the state handler entries are dropped, and the child list
        // is kept.
        val parent = dataItem as? P ?: return
        val childList = parent.childList ?: return
        for (item in childList) {
            adapter.removeFromSateHandlers(item)
        }
    }

    private suspend fun setChildItem(
        adapter: FlexExpandableListAdapter<P, PVH, C, CVH>,
        parent: P?,
        predicate: (C) -> Boolean,
        setChildBlock: suspend (C?) -> C?,
        childItem: Ref.ObjectRef<C?>,
        updateParentBlock: suspend (P) -> P?
    ): P? {
        // A null parent means no eligible parent existed. No block is called, and null tells the
        // caller to skip setItem.
        val parentItem = parent ?: return null
        val childItemIndex = parentItem.childList.indexOfFirst(predicate)
        // For example, with childList [a1, a2] a predicate for a2 gives index 1: the block gets a
        // copy of a2 and its result replaces index 1. A predicate for a3 gives -1, and the result
        // is appended as the third child.
        val isFound = childItemIndex > -1
        // The block gets a copy, so the stored child stays unchanged until it is replaced. The block
        // gets null when no child matches.
        val itemToModify = if (isFound) (parentItem.childList[childItemIndex].copyDataItem() as? C) else null
        val newChildItem = setChildBlock(itemToModify)
        // A null from the block leaves the list and the ref untouched.
        return if (newChildItem != null) {
            // The child is prepared and synced before it goes into the list.
            newChildItem.transformSearchSequence()
            adapter.syncToSateHandlers(newChildItem)
            if (isFound) {
                parentItem.childList[childItemIndex] = newChildItem
            } else {
                // When no child matches, the new child is appended at the end.
                parentItem.childList.add(newChildItem)
            }
            childItem.element = newChildItem
            // A null from updateParentBlock falls back to the modified parent.
            updateParentBlock(parentItem) ?: parentItem
        } else {
            // The unchanged parent is still returned, so the caller stores it again through
            // setItem.
            parentItem
        }

    }
}
