/*
 * Filters and diffs a list adapter's contents and replays the resulting RecyclerView updates on
 * the main thread. notifyAdapterInBatches is the entry point. It hands the displayed and new lists
 * to calculateDiff, which records each DiffUtil update as an Update instead of applying it. It
 * then returns them through onResult or onUnchanged. notifyResultInBatches replays the recorded
 * updates in chunks with a pause between chunks. The adapter's temp lists and changed-in-place ids
 * are shared state, read and reset only under the adapter's monitor.
 */
package si.peldero.facility.common.list

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.delay
import si.peldero.common.utils.withMainContext
import timber.log.Timber

/**
 * Diffs the adapter's lists off the main thread and hands the updates to RecyclerView in batches on
 * the main thread.
 */
internal object NotifyUtil {

    /** The payload of a row redrawn because its item was changed in place. */
    const val CHANGED_IN_PLACE = "changed_in_place"

    /**
     * One update found by the diff, replayed on the callback it was recorded for.
     */
    class Update(private val callback: ListUpdateCallback, private val apply: ListUpdateCallback.() -> Unit) {
        /**
         * Calls the stored lambda with callback as its receiver, so the recorded call, with its
         * captured positions, lands on that callback.
         */
        fun dispatch() = callback.apply()
    }

    /**
     * Filters sortedList with filter, diffs the result against the displayed list and notifies the
     * adapter of the changes. The displayed list is swapped in on the main thread before the first
     * batch.
     */
    suspend fun <T : FlexListAdapter.DataItem> notifyAdapterInBatches(
        adapter: FlexListAdapter<T, *>,
        sortedList: List<T>,
        diffCallback: DiffUtil.Callback,
        batchSize: Int,
        batchWaitMs: Long,
        filter: (List<T>) -> List<T>
    ) {
        // The filter runs in the caller's coroutine context, not necessarily the main thread.
        val newList = filter(sortedList)
        // This reference is kept for the identity check below, so it must be read before the diff
        // starts.
        val oldList = adapter.dataListFiltered

        // Only the two callbacks touch the adapter's displayed list; the diff itself leaves it
        // alone.
        calculateDiff(adapter, oldList, newList, adapter.updateCallback, diffCallback, batchSize, batchWaitMs, { result, notify ->
            withMainContext {
                // Another update may have swapped the list while this diff ran: its updates no longer apply.
                val stale = adapter.dataListFiltered !== oldList
                // The new list is swapped in before any update is replayed, so the adapter's item
                // count already matches the positions the updates name.
                adapter.dataListFiltered = newList
                // With notify false the list still changes, but nothing is dispatched because no
                // observer is listening.
                if (stale) adapter.notifyDataSetChanged() else if (notify) notifyResultInBatches(adapter, result, batchSize, batchWaitMs) {}
            }
        }, {
            // Even with no updates the new list instance replaces the old one, so later identity
            // checks compare against it.
            withMainContext { adapter.dataListFiltered = it }
        })
    }

    /**
     * Runs DiffUtil on the lists and records the updates for updateCallback. With updates, onResult
     * gets them, with notify false when the adapter has no observer to tell; without updates,
     * onUnchanged gets the new list. Rows of items changed in place (adapter.dataListChangedInPlace)
     * are updates too. diffCallback reads the adapter's temp lists: they are set to
     * oldList and newList under the adapter's lock, so a diff on another thread can't swap them midway.
     */
    suspend fun <T : FlexListAdapter.DataItem> calculateDiff(
        adapter: FlexListAdapter<T, *>,
        oldList: List<T>,
        newList: List<T>,
        updateCallback: ListUpdateCallback,
        diffCallback: DiffUtil.Callback,
        batchSize: Int,
        batchWaitMs: Long,
        onResult: suspend (result: List<Update>, notify: Boolean) -> Unit,
        onUnchanged: suspend (newList: List<T>) -> Unit,
        onProgress: (suspend (progress: Int) -> Unit)? = null
    ) {
        // Progress 0 is reported before the lock is taken or any diffing starts.
        onProgress?.invoke(0)

        val result = mutableListOf<Update>()
        // The ids are copied and cleared in one locked step, so ids added after this point wait
        // for the next diff rather than being lost.
        var changedInPlace: Set<Long> = emptySet()

        // The lock covers only the temp lists and the DiffUtil run; replaying into the recording
        // callback happens after it is released.
        synchronized(adapter) {
            adapter.dataListTempOld = oldList
            adapter.dataListTempNew = newList
            changedInPlace = adapter.dataListChangedInPlace.toSet().also { adapter.dataListChangedInPlace.clear() }
            // The DiffResult is dispatched to the recorder, so positions are recorded in
            // DiffUtil's order, and replaying them in list order keeps them valid.
            DiffUtil.calculateDiff(diffCallback)
        }.dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) {
                result.add(Update(updateCallback) { onInserted(position, count) })
            }

            override fun onRemoved(position: Int, count: Int) {
                result.add(Update(updateCallback) { onRemoved(position, count) })
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                result.add(Update(updateCallback) { onMoved(fromPosition, toPosition) })
            }

            override fun onChanged(position: Int, count: Int, payload: Any?) {
                result.add(Update(updateCallback) { onChanged(position, count, payload) })
            }
        })

        // An item changed in place is the same object in both lists, so the diff finds it unchanged:
        // its row is redrawn at its place in the new list, after the updates above. The payload lets
        // the row keep its view holder (and what is typed into it) instead of a change animation's new one.
        newList.forEachIndexed { position, item ->
            if (item.identifier in changedInPlace) result.add(Update(updateCallback) { onChanged(position, 1, CHANGED_IN_PLACE) })
        }

        // Logs sizes only, keyed by the adapter's hash so runs of different adapters can be told
        // apart.
        Timber.d("NotifyUtil [" + adapter.hashCode() + "] - calculateDiff - old: ${oldList.size}; new: ${newList.size}; updates: ${result.size}; batchSize: $batchSize; batchWaitMs: $batchWaitMs")

        if (result.isEmpty()) {
            onUnchanged(newList)
        } else {
            // notify is false when the adapter has no observers, for example when no RecyclerView
            // is attached to it.
            onResult(result, adapter.hasObservers())
        }
    }

    /**
     * Dispatches the updates on the main thread, batchSize at a time with batchWaitMs between
     * batches, then calls onComplete.
     */
    suspend fun notifyResultInBatches(
        adapter: FlexListAdapter<*, *>,
        result: List<Update>,
        batchSize: Int,
        batchWaitMs: Long,
        onComplete: suspend () -> Unit
    ) {
        withMainContext {
            // Example: 25 updates with batchSize 10 give batches of 10, 10 and 5, with two waits;
            // chunked throws if batchSize is 0 or less.
            result.chunked(batchSize).forEachIndexed { index, batch ->
                if (index > 0) delay(batchWaitMs)
                batch.forEach { it.dispatch() }
            }

            Timber.d("NotifyUtil [" + adapter.hashCode() + "] - notifyResultInBatches - updates: ${result.size}")

            // onComplete runs on the main thread after the last batch.
            onComplete()
        }
    }
}
