package si.peldero.facility.common.list.saved_state

import android.os.Bundle
import android.os.Parcelable
import si.peldero.common.utils.withMainContext
import si.peldero.facility.common.list.FlexListAdapter

/**
 * A class that is used to track state of list items.
 *
 * @param D A generic type that determines type of item passed to saved state handler.
 * @param S A generic type that determines saved state of passed list item.
 */
abstract class SavedStateHandler<D : FlexListAdapter.DataItem, S : Parcelable> {

    /**
     * Contains sync state items that will be compared with [savedStateItems]
     * to detect changes.
     */
    protected val initialStateItems = mutableMapOf<Long, S>()

    /**
     * Contains a map of items with keys of type [Long] that are an identifiers of items
     * passed by [FlexListAdapter.DataItem] and values of type [S]
     * that are special cases of [Parcelable].
     */
    protected val savedStateItems = mutableMapOf<Long, S>()

    abstract val savedStateKey: String

    abstract val matcher: (S, D) -> Boolean

    abstract val transformer: (D) -> S?

    abstract fun restoreDataItemState(item: D, parcelable: S?)

    abstract fun dataItemPredicate(item: D): Boolean

    /**
     * A Predicate that filter items accepted by this saved state handler
     * by type of item that was passed by [FlexListAdapter.DataItem].
     *
     * @param item A generic class that extends [FlexListAdapter.DataItem].
     * @return [Boolean] If item matches saved state handler predicate.
     */
    open fun dataItemMatchesHandler(item: FlexListAdapter.DataItem): Boolean = true

    open suspend fun hasState(item: D, parcelable: S?): Boolean = parcelable != null

    /**
     * Map equality needs the same keys and equal values, so it relies on S implementing equals.
     */
    open fun hasChanges(): Boolean = initialStateItems != savedStateItems

    /**
     * A new list, so callers cannot change the saved map through it.
     */
    open val changedItems: ArrayList<S> get() = ArrayList(savedStateItems.values)

    fun getSavedItems(bundle: Bundle?): ArrayList<S>? {
        return bundle?.getParcelableArrayList(savedStateKey)
    }

    /**
     * Only values are stored. Restoring pairs them with items through matcher, under the same
     * savedStateKey.
     */
    fun onSaveInstanceState(outState: Bundle) =
        outState.putParcelableArrayList(
            savedStateKey,
            ArrayList(savedStateItems.values)
        )

    suspend fun syncSavedState(
        bundle: Bundle?,
        listData: List<D>
    ) {
        val handlerData = listData
            .filter { dataItemMatchesHandler(it) }
        // No matching items means the bundle is never read.
        if (handlerData.isEmpty()) return
        val savedItems = getSavedItems(bundle)
        handlerData.forEach {
            // Order matters: the initial state is taken before restoring, and the saved state
            // after. hasChanges then compares the unrestored item with the restored one.
            if (bundle != null) {
                // If bundle isn't null, the view was rebuilt
                // and the item state is restored from the bundle
                syncToInitialState(it)
                // Runs even when no saved entry matches, so restoreDataItemState must accept null.
                // Saved entries are matched by matcher, not by identifier.
                savedItems?.firstOrNull { parcelable -> matcher(parcelable, it) }
                    .also { parcelable -> restoreDataItemState(it, parcelable) }
                syncToSavedState(it, false)
            } else {
                // If bundle is null, we can just sync state to saved state, because saved state is empty
                syncToSavedState(it, true)
            }
        }
    }

    /**
     * This method is used to update saved state item.
     *
     * @param item A generic data that extends [FlexListAdapter.DataItem] that satisfies [dataItemPredicate].
     */
    suspend fun syncDataItem(item: D) {
        if (!dataItemMatchesHandler(item)) return
        // The initial state is left alone here, so later updates count as changes.
        syncToSavedState(item, false)
    }

    /**
     * This method is used in order to remove saved state item.
     * Does NOT delete data item, but rather removes it from [savedStateItems] map.
     *
     * @param item A generic data that extends [FlexListAdapter.DataItem].
     */
    suspend fun removeDataItem(item: D?) {
        // A null item is ignored.
        if (item == null || !dataItemMatchesHandler(item)) return
        removeSavedState(item.identifier)
    }

    private suspend fun syncToSavedState(item: D?, setInitialState: Boolean) {
        if (item == null) return
        if (!dataItemPredicate(item)) {
            // Items that don't satisfy handler predicate lose their saved state
            removeSavedState(item.identifier)
            return
        }
        // If item already has a saved state, we don't need to replace it.
        if (isStateSaved(item)) return
        // With no parcelable, any earlier saved entry is dropped, so a stale value cannot survive.
        val parcelable = transformer(item) ?: kotlin.run {
            // If no parcelable state was found, we dont have state to save so we can safely skip it
            // but we first need to remove it from saved state
            removeSavedState(item.identifier)
            return
        }
        syncSavedState(item.identifier, parcelable)
        // Only a fresh load sets the initial state, so hasChanges stays false until a later
        // syncDataItem differs.
        if (setInitialState) syncInitialState(item.identifier, parcelable)
    }

    private suspend fun syncToInitialState(item: D?) {
        if (item == null) return
        // Items that don't satisfy handler predicate have no initial state
        if (!dataItemPredicate(item)) {
            initialStateItems.containsKey(item.identifier)
            removeInitialState(item.identifier)
            return
        }
        // If no parcelable state was found, we cant reflect changes,
        // so we can safely skip them and remove them from stateItems
        val parcelable = transformer(item) ?: run {
            removeInitialState(item.identifier)
            return
        }
        syncInitialState(item.identifier, parcelable)
    }

    private suspend fun syncInitialState(id: Long, parcelable: S) {
        // All map reads and writes go through withMainContext. New access should do the same.
        withMainContext { initialStateItems[id] = parcelable }
    }

    private suspend fun removeInitialState(id: Long) {
        withMainContext { initialStateItems.remove(id) }
    }

    /**
     * By default, any stored entry counts as saved. Overriding hasState can let syncToSavedState
     * replace it.
     */
    private suspend fun isStateSaved(item: D): Boolean {
        val parcelable = withMainContext { savedStateItems[item.identifier] }
        return hasState(item, parcelable)
    }

    private suspend fun syncSavedState(id: Long, parcelable: S) {
        withMainContext { savedStateItems[id] = parcelable }
    }

    private suspend fun removeSavedState(id: Long) {
        withMainContext { savedStateItems.remove(id) }
    }
}
