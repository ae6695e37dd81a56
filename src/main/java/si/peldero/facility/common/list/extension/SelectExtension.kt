package si.peldero.facility.common.list.extension

import kotlinx.coroutines.withContext

import si.peldero.common.utils.launchOnMain
import si.peldero.facility.common.list.FlexListAdapter

/**
 * Holds selection settings for one adapter; suspend toggles run on that adapter's dispatcher.
 */
open class SelectExtension<T : FlexListAdapter.DataItem>(
    internal val adapter: FlexListAdapter<T, *>,
    var multiSelectEnabled: Boolean = false,
    var allowDeselection: Boolean = false,
) {

    /**
     * toggles the selection on the item with the given identifier.
     *
     * @param identifier the identifier of the item which should be toggled
     */
    fun toggle(identifier: Long) {
        toggle({ it.identifier == identifier })
    }

    /**
     * toggles the selection on the items matching the predicate.
     *
     * @param predicate use the predicate to get the elements to toggle
     */
    fun toggle(predicate: (T) -> Boolean) {
        // Non-suspending entry point that passes the extension's multiSelectEnabled setting to the
        // suspend overload.
        launchOnMain { toggle(predicate, multiSelectEnabled) }
    }

    /**
     * toggles the selection on the item with the given identifier.
     *
     * @param identifier the identifier of the item which should be toggled
     * @param multiSelect true if multiSelect is enabled (can select multiple elements at the same time)
     */
    suspend fun toggle(identifier: Long, multiSelect: Boolean) {
        toggle({ it.identifier == identifier }, multiSelect)
    }

    /**
     * toggles the selection on the items matching the predicate.
     *
     * @param predicate use the predicate to get the elements to toggle
     * @param multiSelect true if multiSelect is enabled (can select multiple elements at the same time)
     */
    open suspend fun toggle(predicate: (T) -> Boolean, multiSelect: Boolean) {
        // withContext suspends the caller until toggleBlock has finished on adapter.dispatcher.
        withContext(adapter.dispatcher, toggleBlock(this, predicate, multiSelect))
    }


}
