/*
 * Accepts an item only when the predicate matches and the item is unselected or the extension
 * allows deselection.
 */
package si.peldero.facility.common.list.extension

import si.peldero.facility.common.list.FlexListAdapter

internal class ToggleFilter<T : FlexListAdapter.DataItem> (extension: SelectExtension<T>, private val predicate: (T) -> Boolean)
    : (T) -> Boolean {
    private val extension: SelectExtension<T>

    override fun invoke(dataItem: T): Boolean {
        // For example, a selected match with allowDeselection false is rejected.
        return ((extension.allowDeselection || !dataItem.isSelected) && predicate(dataItem))
    }

    init {
        this.extension = extension
    }
}
