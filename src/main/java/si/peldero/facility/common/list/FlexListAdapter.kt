/*
 * Drives a RecyclerView from a master list of DataItem objects in dataList and a sorted, filtered
 * copy in dataListFiltered, which every position, count and id lookup reads. initItems and the
 * add, set, update and remove methods change dataList inside withContext(dataDispatcher), then
 * hand the sorted list to NotifyUtil, which diffs it in batches through diffCallback and
 * updateCallback. filterDataList runs on the main thread and filters and sorts on dataDispatcher.
 * It lets NotifyUtil diff the old list against the new one, swaps dataListFiltered and reports to
 * the listeners. A filter call that arrives while one is running is queued, and only the latest
 * queued constraint is kept. Registered SavedStateHandler objects are told of each load, change
 * and removal, and the filter constraint round-trips through a Bundle.
 */
package si.peldero.facility.common.list

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import si.peldero.common.utils.StringUtils
import si.peldero.common.utils.launchOnMain
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.common.utils.withMainContext
import si.peldero.facility.common.list.saved_state.SavedStateHandler
import timber.log.Timber

@Suppress("MemberVisibilityCanBePrivate")
abstract class FlexListAdapter<out T : FlexListAdapter.DataItem, VH : FlexListAdapter.ViewHolder<@UnsafeVariance T>> : RecyclerView.Adapter<VH>() {

    companion object {
        /**
         * Bundle key written by onSaveInstanceState and read by onRestoreInstanceState.
         */
        const val KEY_FILTER_CONSTRAINT = "flex_list_adapter_filter_constraint"
    }

    /**
     * Assigned only in onAttachedToRecyclerView, so reading it before the adapter is attached
     * throws UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Every method that changes dataList switches to this dispatcher first, and filterDataList
     * reads dataList on it too.
     */
    internal var dataDispatcher = newSingleThreadDispatcher()

    val dispatcher: CoroutineDispatcher get() = dataDispatcher

    /**
     * Kept in registration order without duplicates; each sync call walks the list in that order.
     */
    private val savedSateHandlerList = mutableListOf<SavedStateHandler<@UnsafeVariance T, Parcelable>>()

    /**
     * Holds all items unsorted and unfiltered in insertion order; sorting and filtering only ever
     * produce new lists from it.
     */
    internal var dataList = mutableListOf<@UnsafeVariance T>()
    /**
     * Old side of the diff read by diffCallback; it must hold the list being diffed before a diff
     * starts.
     */
    internal var dataListTempOld: List<@UnsafeVariance T> = emptyList()
    internal var dataListTempNew: List<@UnsafeVariance T> = emptyList()
    /**
     * The list on screen: getItemCount, getItemId, getItemViewType, getItem and binding all index
     * into it, so it must change only together with the matching notify calls.
     */
    internal var dataListFiltered: List<@UnsafeVariance T> = emptyList()

    /**
     * Identifiers of items an updater changed in place (returned the item it was given): both lists
     * hold that one object, so the diff can't see the change. NotifyUtil redraws their rows.
     */
    internal val dataListChangedInPlace = mutableSetOf<Long>()

    /**
     * Both listeners are called with the visible item count after loads, changes and filter
     * passes; initItems also calls them once with 0 before loading.
     */
    var onInitDataListener: ((itemCount: Int) -> Unit)? = null
    var onDataChangeListener: (suspend (itemCount: Int, dataList: List<@UnsafeVariance T>) -> Unit)? = null

    /**
     * Linear search of the visible list, so an item that exists in dataList but is filtered out
     * gives null.
     */
    fun getItem(identifier: Long): T? = dataListFiltered.firstOrNull { it.identifier == identifier }

    /**
     * Throws IndexOutOfBoundsException for a position outside dataListFiltered.
     */
    fun getItem(position: Int): @UnsafeVariance T = dataListFiltered[position]

    /**
     * Items match by identifier; their contents match by ==. Without an equals override that is
     * reference identity, so any replaced object counts as changed.
     */
    internal val diffCallback: DiffUtil.Callback = object : DiffUtil.Callback() {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

            val value = dataListTempOld[oldItemPosition].identifier == dataListTempNew[newItemPosition].identifier

            return value
        }

        override fun getOldListSize() = dataListTempOld.size

        override fun getNewListSize() = dataListTempNew.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

            val value = dataListTempOld[oldItemPosition] == dataListTempNew[newItemPosition]

            return value
        }
    }

    /**
     * Forwards DiffUtil results to the open onItem hooks, so subclasses can intercept each
     * notification.
     */
    internal val updateCallback = object : ListUpdateCallback {

        override fun onChanged(position: Int, count: Int, payload: Any?) = onItemChanged(position, count, payload)

        override fun onMoved(fromPosition: Int, toPosition: Int) = onItemMoved(fromPosition, toPosition)

        override fun onInserted(position: Int, count: Int) = onItemInserted(position, count)

        override fun onRemoved(position: Int, count: Int) = onItemRemoved(position, count)
    }

    init {
        // Stable ids come from getItemId, so identifiers must be unique within the visible list.
        setHasStableIds(true)
    }

    /**
     * Final, so subclasses cannot turn stable ids off.
     */
    final override fun setHasStableIds(hasStableIds: Boolean) = super.setHasStableIds(hasStableIds)

    final override fun getItemCount() = dataListFiltered.size

    final override fun getItemId(position: Int) = dataListFiltered[position].identifier

    /**
     * An out-of-range position gives view type 0 instead of throwing.
     */
    override fun getItemViewType(position: Int) = dataListFiltered.getOrNull(position)?.viewType ?: 0

    abstract fun getLayoutRes(viewType: Int): Int

    abstract fun getViewHolder(view: View, viewType: Int): VH

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // Taken from the application context, so the preferences do not depend on the
        // RecyclerView's own context.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(recyclerView.context.applicationContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Inflated with attachToRoot false; the RecyclerView attaches the row itself.
        return getViewHolder(LayoutInflater.from(parent.context).inflate(getLayoutRes(viewType), parent, false), viewType)
    }

    final override fun onBindViewHolder(holder: VH, position: Int) {
        // A bind without payloads goes through the three-argument version with an empty payload
        // list.
        onBindViewHolder(holder, position, mutableListOf())
    }

    final override fun onBindViewHolder(holder: VH, position: Int, payloads: List<Any>) {

        val item = dataListFiltered[position]

        // Set before onBind, so a ViewHolder can still override clickability for its row.
        holder.itemView.isClickable = item.isClickable

        holder.onBind(position, item, payloads)
    }

    final override fun onViewRecycled(holder: VH) {

        // The holder's onDestroy runs before the base recycle handling.
        holder.onDestroy()

        super.onViewRecycled(holder)
    }

    open fun onSaveInstanceState(outState: Bundle) {

        savedSateHandlerList.forEach { it.onSaveInstanceState(outState) }

        // A queued constraint is saved in place of the applied one: with "ab" applied and "abc"
        // waiting, "abc" is stored.
        outState.putString(KEY_FILTER_CONSTRAINT, pendingFilterConstraint ?: filterConstraint)
    }

    open fun onRestoreInstanceState(savedInstanceState: Bundle) {

        // Only restores the field; nothing is refiltered until filterDataList or notifyDataChanged
        // runs.
        filterConstraint = savedInstanceState.getString(KEY_FILTER_CONSTRAINT)
    }

    /**
     * Null means items are filtered by search text alone.
     */
    abstract val filterPredicate: ((@UnsafeVariance T) -> Boolean)?

    abstract val sortComparator: Comparator<@UnsafeVariance T>?

    open fun getFilteredList(sequence: CharSequence?, dataList: List<@UnsafeVariance T>): List<@UnsafeVariance T> {

        var result: List<@UnsafeVariance T> = dataList

        // The sequence is turned into a regex by SearchUtil; getFilteredList skips the search test
        // when the result is null.
        val regex = SearchUtil.getRegexPattern(sequence)

        val filterPredicate = filterPredicate

        // Non-searchable items always pass the search test but must still pass filterPredicate.
        // For example, with regex "ab" and a predicate, an unsearchable item passes only if the
        // predicate accepts it.
        result = when {
            regex != null && filterPredicate != null -> dataList.filter { item -> (!item.isSearchable || SearchUtil.matches(regex, item.searchSequence)) && filterPredicate(item) }
            regex != null -> dataList.filter { item -> !item.isSearchable || SearchUtil.matches(regex, item.searchSequence) }
            filterPredicate != null -> dataList.filter(filterPredicate)
            else -> dataList
        }

        return result
    }

    open fun getSortedList(dataList: List<@UnsafeVariance T>): List<@UnsafeVariance T> {

        // sortedWith returns a new list; a null comparator returns the given list object
        // unchanged.
        return sortComparator?.let { dataList.sortedWith(it) } ?: dataList
    }

    /**
     * Reads dataList on dataDispatcher and calls onLoaded on the given dispatcher. Without a
     * predicate onLoaded receives the live dataList object; with one it receives a new filtered
     * list.
     */
    open suspend fun getDataList(predicate: ((@UnsafeVariance T) -> Boolean)? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main, onLoaded: suspend (dataList: List<@UnsafeVariance T>) -> Unit) = withContext(dataDispatcher) {

        if (predicate == null) {
            withContext(dispatcher) { onLoaded(dataList) }
        }
        else {

            var result: List<@UnsafeVariance T> = dataList

            result = result.filter(predicate)

            withContext(dispatcher) { onLoaded(result) }
        }
    }

    open suspend fun initItems(bundle: Bundle? = null, onProgress: (suspend (progress: Int) -> Unit)? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main, loader: suspend () -> List<@UnsafeVariance T>?): Unit = withContext(dataDispatcher) {

        // Loads only into an empty list; on later calls it just logs and reports progress.
        if (dataList.isEmpty()) {

            // dataList is empty here, so items starts as an empty mutable copy.
            val items = dataList.toMutableList()

            // Listeners first hear the empty state, count 0, before the loader runs.
            withContext(dispatcher) { onInitDataListener?.invoke(items.size) }
            withContext(dispatcher) { onDataChangeListener?.invoke(items.size, dataList) }

            // Each item's search sequence is made before search sees it.
            items.addAll((loader() ?: listOf()).onEach { it.transformSearchSequence() })

            // Reports the loaded count before the adapter is notified.
            onProgress?.invoke(items.size)

            // A null or empty loader result leaves dataList empty and skips notification, so a
            // later initItems call will load again.
            if (items.isNotEmpty()) {

                dataList = items

                // Sorts dataList, then filters it with a null search sequence, so only
                // filterPredicate can narrow the result; NotifyUtil diffs and notifies in batches.
                NotifyUtil.notifyAdapterInBatches(
                    this@FlexListAdapter,
                    sortedList = getSortedList(dataList),
                    diffCallback = diffCallback,
                    batchSize = AppConf.DIFF_UTIL_BATCH_SIZE,
                    batchWaitMs = AppConf.DIFF_UTIL_BATCH_WAIT_MS
                ) {
                    getFilteredList(null, it)
                }
            }

            onProgress?.invoke(dataList.size)

            // Handlers receive the bundle, which may be null, together with the whole loaded list.
            initSyncToSateHandlers(bundle, dataList)
            withContext(dispatcher) { onDataChangeListener?.invoke(dataListFiltered.size, dataListFiltered) }
        }

        Timber.d("FlexListAdapter [" + hashCode() + "] - initItems - dataList.size: ${dataList.size}")

        // onProgress can run up to three times per call: after loading, after notifying and here.
        onProgress?.invoke(dataList.size)
    }

    /**
     * A null result from creator does nothing. Otherwise the item is appended to dataList, and its
     * screen position comes from the sort.
     */
    open suspend fun addItem(notifyChange: Boolean = true, action: (suspend (item: T) -> Unit)? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main, creator: suspend () -> @UnsafeVariance T?): Unit = withContext(dataDispatcher) {

        creator() ?. let { newItem ->

            newItem.transformSearchSequence()
            dataList.add(newItem)

            if (notifyChange) {

                NotifyUtil.notifyAdapterInBatches(
                    this@FlexListAdapter,
                    sortedList = getSortedList(dataList),
                    diffCallback = diffCallback,
                    batchSize = AppConf.DIFF_UTIL_BATCH_SIZE,
                    batchWaitMs = AppConf.DIFF_UTIL_BATCH_WAIT_MS
                ) {
                    getFilteredList(null, it)
                }
            }

            // Handlers are synced even when notifyChange is false.
            syncToSateHandlers(newItem)

            withContext(dispatcher) { onDataChangeListener?.invoke(dataListFiltered.size, dataListFiltered) }

            // action runs inside the dataDispatcher context, after listeners were notified.
            action?.invoke(newItem)
        }
    }

    /**
     * Matches by identifier and delegates to the predicate version.
     */
    open suspend fun setItem(identifier: Long, notifyChange: Boolean = true, action: (suspend (item: T) -> Unit)? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main, updater: suspend (item: T?) -> @UnsafeVariance T) = setItem({ it != null && it.identifier.equals(identifier) }, notifyChange, action, dispatcher, updater)

    /**
     * Upsert: replaces the single matching item in place or appends the updater's result. updater
     * gets the existing item, or null when none exists.
     */
    open suspend fun setItem(predicate: (item: T?) -> Boolean, notifyChange: Boolean = true, action: (suspend (item: T) -> Unit)? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main, updater: suspend (item: T?) -> @UnsafeVariance T): Unit = withContext(dataDispatcher) {

        var result: T? = null

        // singleOrNull gives null for no match and also for two or more matches, so duplicates
        // lead to a new item being appended.
        val predicateItem = dataList.singleOrNull(predicate)

        //not an update if item does not exist
        if (predicateItem == null) {

            //add new
            result = updater(predicateItem).apply { transformSearchSequence() }

            // A new item goes to the end of dataList.
            dataList.add(result)
        }
        else {

            //get index
            val index = dataList.indexOf(predicateItem)

            //remove old if exists
            result = dataList.removeAt(index)

            //update
            result = updater(result).apply { transformSearchSequence() }
            // The set is guarded by the adapter's monitor, since it is written here on
            // dataDispatcher.
            if (result === predicateItem) synchronized(this@FlexListAdapter) { dataListChangedInPlace.add(result.identifier) }

            //add new at index
            dataList.add(index, result)
        }

        if (notifyChange) {

            NotifyUtil.notifyAdapterInBatches(
                this@FlexListAdapter,
                sortedList = getSortedList(dataList),
                diffCallback = diffCallback,
                batchSize = AppConf.DIFF_UTIL_BATCH_SIZE,
                batchWaitMs = AppConf.DIFF_UTIL_BATCH_WAIT_MS
            ) {
                getFilteredList(null, it)
            }
        }

        // Handlers see the final item, whether added or replaced.
        syncToSateHandlers(result)

        withContext(dispatcher) { onDataChangeListener?.invoke(dataListFiltered.size, dataListFiltered) }

        action?.invoke(result)
    }

    /**
     * Matches by identifier and delegates to the predicate version.
     */
    open suspend fun updateItem(identifier: Long, notifyChange: Boolean = true, action: (suspend (item: T) -> Unit)? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main, updater: suspend (item: T?) -> @UnsafeVariance T?) = updateItem({ it != null && it.identifier.equals(identifier) }, notifyChange, action, dispatcher, updater)

    open suspend fun updateItem(predicate: (item: T?) -> Boolean, notifyChange: Boolean = true, action: (suspend (item: T) -> Unit)? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main, updater: suspend (item: T?) -> @UnsafeVariance T?) = withContext(dataDispatcher) {

        // No match, or several matches, leaves the list untouched and calls neither updater nor
        // action.
        val predicateItem = dataList.singleOrNull(predicate)

        Timber.d("FlexListAdapter [" + hashCode() + "] - updateItem - predicateItem: $predicateItem")

        //not an update if item does not exist
        if (predicateItem != null) {

          // The updater gets a copy, and its result replaces the item in dataList, so the diff
          // sees the change. A null result from updater leaves the item and skips the rest.
          updater(predicateItem.copyDataItem() as T)?.let { newItem ->

              dataList[dataList.indexOfFirst { it === predicateItem }] = newItem

              if (notifyChange) {

                  NotifyUtil.notifyAdapterInBatches(
                      this@FlexListAdapter,
                      sortedList = getSortedList(dataList),
                      diffCallback = diffCallback,
                      batchSize = AppConf.DIFF_UTIL_BATCH_SIZE,
                      batchWaitMs = AppConf.DIFF_UTIL_BATCH_WAIT_MS
                  ) {
                      getFilteredList(null, it)
                  }
              }

              // Handlers are synced with the new object, not the copy given to updater.
              syncToSateHandlers(newItem)

              withContext(dispatcher) { onDataChangeListener?.invoke(dataListFiltered.size, dataListFiltered) }

              action?.invoke(newItem)
            }

            // Makes the block's value Unit in both branches.
            Unit
        }
    }

    /**
     * Matches by identifier and delegates to the predicate version.
     */
    open suspend fun removeItem(identifier: Long, notifyChange: Boolean = true, before: (suspend (item: T) -> Unit)? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main, after: (suspend (item: T) -> Unit)? = null) = removeItem({ it != null && it.identifier.equals(identifier) }, notifyChange, before, dispatcher, after)

    /**
     * before runs while the item is still in dataList; after runs once the list, the screen and
     * the handlers are updated.
     */
    open suspend fun removeItem(predicate: (item: T?) -> Boolean, notifyChange: Boolean = true, before: (suspend (item: T) -> Unit)? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main, after: (suspend (item: T) -> Unit)? = null) = withContext(dataDispatcher) {

        val predicateItem = dataList.singleOrNull(predicate)

        if (predicateItem != null) {

            before?.invoke(predicateItem as T)

            // If remove finds nothing equal, nothing after before runs.
            if (dataList.remove(predicateItem)) {

                if (notifyChange) {

                    NotifyUtil.notifyAdapterInBatches(
                        this@FlexListAdapter,
                        sortedList = getSortedList(dataList),
                        diffCallback = diffCallback,
                        batchSize = AppConf.DIFF_UTIL_BATCH_SIZE,
                        batchWaitMs = AppConf.DIFF_UTIL_BATCH_WAIT_MS
                    ) {

                        getFilteredList(null, it)
                    }
                }

                // Handlers drop the item after the adapter has been notified.
                removeFromSateHandlers(predicateItem)

                withContext(dispatcher) { onDataChangeListener?.invoke(dataListFiltered.size, dataListFiltered) }

                after?.invoke(predicateItem)
            }
        }
    }

    /**
     * Fire-and-forget entry point: the filter pass runs later on the main thread.
     */
    fun filterData(constraint: String?) {

        launchOnMain { filterDataList(constraint) }
    }

    /**
     * Main-thread guard: true while a pass runs, so overlapping calls are queued instead of
     * diffing concurrently.
     */
    internal var isFiltering = false
    /**
     * Set when a call arrives mid-pass; cleared when that queued pass starts.
     */
    internal var hasPendingFilter = false
    /**
     * Only the latest queued constraint is kept; each new call overwrites it.
     */
    internal var pendingFilterConstraint: String? = null
    /**
     * The constraint of the last pass that completed, reused by notifyDataChanged.
     */
    internal var filterConstraint: String? = null

    internal suspend fun filterDataList(constraint: String?, onProgress: (suspend (progress: Int) -> Unit)? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main): Unit = withMainContext {

        Timber.d("FlexListAdapter [" + hashCode() + "] - filterDataList - constraint: $constraint; isFiltering: $isFiltering")

        if (!isFiltering) {

            isFiltering = true

            // Filters before sorting, so the comparator only sees matching items.
            val newList = withContext(dataDispatcher) { getSortedList(getFilteredList(constraint, dataList)) }

            // This pass keeps its own lists: a diff on the data thread sets the temp lists that
            // diffCallback reads as well (calculateDiff sets them for each diff under a lock).
            // Read after filtering, as an update may have swapped dataListFiltered meanwhile.
            val oldList = dataListFiltered

            Timber.d("FlexListAdapter [" + hashCode() + "] - filterDataList - filterConstraint: $constraint; dataListTempOld.size: ${oldList.size}; dataListTempNew.size: ${newList.size}")

            // The first callback gets the diff result and a notify flag; the second callback gets
            // a list whose size is reported as progress.
            NotifyUtil.calculateDiff(this@FlexListAdapter, oldList, newList, updateCallback, diffCallback, AppConf.DIFF_UTIL_BATCH_SIZE, AppConf.DIFF_UTIL_BATCH_WAIT_MS, { result, notify ->

                val itemCount = result.size

                dataListFiltered = newList

                // The filtered list is swapped in before notifications are sent, so getItemCount
                // already matches the new list when the adapter is told about the changes. They are
                // sent in the same main-thread turn: a layout between the two would meet stale positions.
                run {
                    if (notify) {

                        NotifyUtil.notifyResultInBatches(this@FlexListAdapter, result, AppConf.DIFF_UTIL_BATCH_SIZE, AppConf.DIFF_UTIL_BATCH_WAIT_MS) {

                            // In the notifying branch the constraint is recorded only once all
                            // batches are dispatched.
                            filterConstraint = constraint

                            // Listeners are launched, not awaited, so they can run after this pass
                            // has returned.
                            launchOnMain { onInitDataListener?.invoke(dataListFiltered.size) }
                            launchOnMain { onDataChangeListener?.invoke(dataListFiltered.size, dataListFiltered) }
                        }
                    } else {

                        launchOnMain { onInitDataListener?.invoke(dataListFiltered.size) }
                        launchOnMain { onDataChangeListener?.invoke(dataListFiltered.size, dataListFiltered) }
                    }

                    // Progress reports the diff result's size.
                    onProgress?.invoke(itemCount)
                }
            }, {
                filterConstraint = constraint

                onProgress?.invoke(it.size)
            }, onProgress)

            // Cleared only after calculateDiff returns, so calls made during batching are queued.
            isFiltering = false

            // Example: while "a" is running, "ab" and then "abc" arrive; one extra pass runs, with
            // "abc".
            if (hasPendingFilter) {

                hasPendingFilter = false

                Timber.d("FlexListAdapter [" + hashCode() + "] - filterDataList -- Re-filtering stored data.")
                // The queued constraint is used once, so later passes follow filterConstraint.
                val pending = pendingFilterConstraint
                pendingFilterConstraint = null
                // With no queued constraint, the last applied one is used again.
                filterDataList(pending ?: filterConstraint, onProgress, dispatcher)
            }
        }
        else {

            // Queues this constraint instead of running; the current pass picks it up when it
            // ends.
            hasPendingFilter = true
            pendingFilterConstraint = constraint

            Timber.d("FlexListAdapter [" + hashCode() + "] - filterDataList -- Filtering in progress. Storing for later. hasPendingFilter: $hasPendingFilter; pendingFilterConstraint: $pendingFilterConstraint")
        }
    }

    /**
     * Refilters from the main thread with no completion callback.
     */
    fun notifyDataChanged() {

        launchOnMain { notifyDataChanged(Dispatchers.Main, null) }
    }

    open suspend fun notifyDataChanged(dispatcher: CoroutineDispatcher = Dispatchers.Main, onComplete: (suspend CoroutineScope.() -> Unit)? = null) {

        // onComplete is wrapped as a progress callback, so it runs on dispatcher each time
        // progress is reported and ignores the count.
        val onProgress: (suspend (progress: Int) -> Unit)? = if (onComplete == null) null else { _ -> withContext(dispatcher) { onComplete() } }
        // Reapplies the queued or current constraint to whatever dataList now holds.
        filterDataList(pendingFilterConstraint ?: filterConstraint, onProgress, dispatcher)
    }

    /**
     * The onItem hooks each log and pass one DiffUtil change on to the matching RecyclerView
     * notify call.
     */
    open fun onItemChanged(position: Int, count: Int, payload: Any?) {

        Timber.d("FlexListAdapter [" + hashCode() + "] onChanged - position: $position; count: $count; payload: $payload")

        notifyItemRangeChanged(position, count, payload)
    }

    open fun onItemMoved(fromPosition: Int, toPosition: Int) {

        Timber.d("FlexListAdapter [" + hashCode() + "] onMoved - fromPosition: $fromPosition; toPosition: $toPosition")

        notifyItemMoved(fromPosition, toPosition)
    }

    open fun onItemInserted(position: Int, count: Int) {

        Timber.d("FlexListAdapter [" + hashCode() + "] onInserted - position: $position; count: $count")

        notifyItemRangeInserted(position, count)
    }

    open fun onItemRemoved(position: Int, count: Int) {

        Timber.d("FlexListAdapter [" + hashCode() + "] onRemoved - position: $position; count: $count")

        notifyItemRangeRemoved(position, count)
    }

    /**
     * Base for list items. identifier must be unique among shown items for stable ids and diffing.
     */
    abstract class DataItem(var identifier: Long) {

        /**
         * Empty until transformSearchSequence runs; every adapter entry point that takes in items
         * calls it.
         */
        open var searchSequence: CharSequence = ""

        open var isSelected: Boolean = false

        /**
         * Copied onto the row's itemView on each bind.
         */
        open var isClickable: Boolean = true

        /**
         * When false, the item passes any search text and only filterPredicate can hide it.
         */
        open var isSearchable: Boolean = true

        open fun transformSearchSequence() {
            // joinToString writes a null entry as the text "null".
            searchSequence = getSearchValues().joinToString(separator = StringUtils.SEPARATOR)
        }

        /**
         * Returned by getItemViewType and passed to getLayoutRes and getViewHolder.
         */
        open val viewType: Int = 0

        /**
         * Builds a new object with the subclass's own fields; copyDataItem fills in the base
         * fields.
         */
        internal abstract fun copyData(): DataItem

        open fun copyDataItem(): DataItem {

            // Base fields, identifier included, are overwritten after copyData. A copy made with
            // the no-arg constructor therefore uses up a negative id but keeps the original's
            // identifier.
            return copyData().apply {
                identifier = this@DataItem.identifier
                searchSequence = this@DataItem.searchSequence
                isSelected = this@DataItem.isSelected
                isClickable = this@DataItem.isClickable
                isSearchable = this@DataItem.isSearchable
            }
        }

        abstract fun getSearchValues(): List<String?>

        // Items created without an identifier get unique negative identifiers
        constructor() : this(idCounter--)

        companion object {

            // Shared by every DataItem subclass. The postfix decrement hands out -1, then -2, then
            // -3.
            private var idCounter: Long = -1
        }
    }

    /**
     * Contravariant in T, so a holder for a supertype can bind items of a subtype.
     */
    abstract class ViewHolder<in T : DataItem>(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * payloads is empty for a full bind.
         */
        abstract fun onBind(position: Int, item: T, payloads: List<Any>)

        /**
         * Called when RecyclerView recycles the holder.
         */
        abstract fun onDestroy()
    }

    /**
     * Adding a handler already in the list, by equals, has no effect.
     */
    fun addSavedSateHandler(handler: SavedStateHandler<@UnsafeVariance T, Parcelable>) {
        if (!savedSateHandlerList.contains(handler)) {
            savedSateHandlerList.add(handler)
        }
    }

    /**
     * Each handler gets the bundle, possibly null, and the full list.
     */
    suspend fun initSyncToSateHandlers(bundle: Bundle?, dataList: List<@UnsafeVariance T>) {
        savedSateHandlerList.forEach {
            it.syncSavedState(bundle, dataList)
        }
    }

    /**
     * Called after an item is added or replaced.
     */
    suspend fun syncToSateHandlers(dataItem: @UnsafeVariance T) {
        savedSateHandlerList.forEach {
            it.syncDataItem(dataItem)
        }
    }

    /**
     * Called after an item is removed from dataList and the adapter is notified.
     */
    suspend fun removeFromSateHandlers(dataItem: @UnsafeVariance T) {
        savedSateHandlerList.forEach {
            it.removeDataItem(dataItem)
        }
    }
}
