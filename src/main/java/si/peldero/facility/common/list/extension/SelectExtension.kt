package si.peldero.facility.common.list.extension

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

import si.peldero.common.utils.launchOnMain
import si.peldero.facility.common.list.FlexListAdapter

/**
 * Holds selection settings for one adapter; suspend toggles run on that adapter's dispatcher.
 */
open class SelectExtension<T : FlexListAdapter.DataItem>(
    internal open val adapter: FlexListAdapter<T, *>,
    open var multiSelectEnabled: Boolean = false,
    open var allowDeselection: Boolean = false,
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

/**
 * The body of toggle: matching items have their selection flipped; without multi-select every
 * other selected item is deselected first. One change notification follows the whole pass.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : FlexListAdapter.DataItem> toggleBlock(extension: SelectExtension<T>, predicate: (T) -> Boolean, multiSelect: Boolean): suspend CoroutineScope.() -> Unit = {
    val adapter = extension.adapter
    val toggleFilter = ToggleFilter(extension, predicate)
    adapter.getDataList(dispatcher = adapter.dispatcher) { dataList ->
        for (dataItem in dataList.toList()) {
            when {
                !multiSelect && dataItem.isSelected && !predicate(dataItem) ->
                    adapter.setItem(dataItem.identifier, false) { ItemDeselect.deselect(dataItem.copyDataItem()) as T }
                toggleFilter(dataItem) ->
                    adapter.setItem(dataItem.identifier, false) {
                        (if (multiSelect) ToggleSelection.toggle(dataItem.copyDataItem()) else ToggleSelectionAgain.toggle(dataItem.copyDataItem())) as T
                    }
            }
        }
        adapter.notifyDataChanged()
    }
}
